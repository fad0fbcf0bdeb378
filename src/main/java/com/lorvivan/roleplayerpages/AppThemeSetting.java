/*
 * Manages the app theme setting as an index from 0 to 3, stored under "TemaApplicazione" in the
 * "MieImpostazioni" preferences, plus two hour strings for a timed dark range. getSummaryText
 * reloads those strings into darkStart and darkEnd, which describeAutoHours and showTimePicker
 * then read; if it hasn't run, both fields are still empty. onPrepare applies any choice at once
 * except index 2, which first chains a start picker and then an end picker to fill the two fields.
 * applyAndRestart maps the checked index to a stored value and a night-mode value and saves them
 * with the hours. It then shows a loading dialog and, 800 ms later, dismisses it and calls
 * AppUtils.setNightMode.
 */
package com.lorvivan.roleplayerpages;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.TimePicker;

class AppThemeSetting extends BaseLoader
{

  @Override
    public Integer getIconAttr ()
    {
      return R.attr.mio_attr_drawable_icon_palette;
    }

  @Override
    public String getPreferenceKey ()
    {
      return "TemaApplicazione";
    }

  /**
   * Only stored values 1, 2 and 3 pass through unchanged; a missing key reads as 0, and any other
   * number also falls to index 0.
   */
  @Override
    public int getValueIndex(Context C)
    {
      SharedPreferences sp = C.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE);
      int pref = sp.getInt ("TemaApplicazione", 0);
      switch (pref)
	{
	case 3:
	  return 3;
	case 1:
	  return 1;
	case 2:
	  return 2;
	default:
	  return 0;
	}
    }

  /**
   * An empty string means no dark range has been set; describeAutoHours then shows the generic
   * hours label instead of a range.
   */
  public String darkStart = "";
  public String darkEnd = "";

  @Override
    public String getSummaryText(Context C)
    {
      SharedPreferences sp = C.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE);
      darkStart = sp.getString ("TemaDarkOraInizio", "");
      darkEnd = sp.getString ("TemaDarkOraFine", "");
      return joinValues
	(
	 C.getString (R.string.settings_app_theme_light),
	 C.getString (R.string.settings_app_theme_dark),
	 describeAutoHours(C),
	 C.getString (R.string.settings_app_theme_auto) + " " + C.getString (R.string.settings_app_theme_auto_system)
	 );
    }

  /**
   * With darkStart "19:00" and darkEnd "7:30" this returns the auto label plus " (19:00 - 7:30)";
   * if either is blank, the auto-hours hint string is appended instead.
   */
  private String describeAutoHours (Context C)
  {
    String timeTo = "";
    if (AppUtils.hasNonBlankText(darkStart) && AppUtils.hasNonBlankText (darkEnd))
      {
	timeTo = " (" + darkStart + " - " + darkEnd + ")";
      }
    else
      {
	timeTo = " " + C.getString (R.string.settings_app_theme_auto_hours);
      }
    return C.getString (R.string.settings_app_theme_auto) + timeTo;
  }
  
  @Override
    public String getHint(Context C)
    {
      return C.getString (R.string.settings_app_theme_choose_hint);
    }

  @Override
    public String getTitle(Context C)
    {
      return C.getString (R.string.settings_app_theme_choose);
    }

  private void showTimePicker (final SettingsActivity setA, final boolean isEnd,
			       final SettingsListAdapter.SettingsViewHolder cb)
  {
    int currHour = AppUtils.parseHours (19, darkStart);
    int currMin = AppUtils.parseMinutes (0, darkStart);
    int hH = AppUtils.parseHours (7, darkEnd);
    int hM = AppUtils.parseMinutes (0, darkEnd);
    String title = isEnd ? setA.getString (R.string.settings_app_theme_auto_hours_set_end) :
      setA.getString (R.string.settings_app_theme_auto_hours_set_start);
    // The start picker opens at the darkStart time; the end picker keeps the darkEnd time read
    // above.
    if (!isEnd)
      {
	hH = currHour;
	hM = currMin;
      }
    ConfirmDialog.showTimePicker
      (setA, title, new TimePickerDialog.OnTimeSetListener ()
       {
	 
	 @Override
	   public void onTimeSet (TimePicker p1, int p2, int p3)
	     {
	       if (!isEnd)
		 {
		   // Only minutes are zero-padded: hour 7, minute 5 gives "7:05", while minute 30 gives
		   // "7:30".
		   darkStart = (String.valueOf (p3).length () == 1 ? p2 + ":0" + p3 : p2 + ":" + p3);
		   // Choosing the start time opens the end picker, so nothing is saved until both times
		   // are set.
		   showTimePicker (setA, true, cb);
		 }
	       else
		 {
		   darkEnd = (String.valueOf (p3).length () == 1 ? p2 + ":0" + p3 : p2 + ":" + p3);
		   // onPrepare reset the checked index to the saved value, so index 2 is selected again
		   // here before applying.
		   cb.setCheckedIndex (2); 
		   applyAndRestart (setA, cb); 
		 }
	     }
       }, hH, hM, true);
  }

  @Override
    public void onPrepare(SettingsActivity setA, SettingsListAdapter.SettingsViewHolder cb)
    {
      if (cb.getCheckedIndex () != 2)
	{ 
	  applyAndRestart (setA, cb);
	}
      else
	{
	  // The picker runs asynchronously, so the row is set back to the saved index until the end
	  // time is confirmed.
	  showTimePicker (setA, false, cb); 
	  cb.setCheckedIndex (getValueIndex (setA));
	}
    }

  public void applyAndRestart (final SettingsActivity setA, final SettingsListAdapter.SettingsViewHolder cb)
  {
    int themeSetting = 0;
    int pref = 0;
    // Checked 0 stores 0 with night mode 1, 1 stores 1 with mode 2, 2 stores 2 with mode 0 and
    // refreshes the third radio label, 3 stores 3 with mode 0; any other index is treated like 0.
    switch (cb.getCheckedIndex ())
      {
      case 1:
	pref = 1;
	themeSetting = 2;
	break;
      case 2:
	themeSetting = 0; 
	pref = 2;
	cb.setRadio3Text (describeAutoHours (setA));
	break;
      case 3: 
	pref = 3;
	themeSetting = 0;
	break;
      default:
      case 0:
	pref = 0;
	themeSetting = 1;
	break;
      }
    Context C = setA;
    SharedPreferences.Editor sp = C.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE).edit();
    sp.putInt (getPreferenceKey (), pref);
    // The hour strings are written on every apply, including when a non-timed choice is picked.
    sp.putString ("TemaDarkOraInizio", darkStart);
    sp.putString ("TemaDarkOraFine", darkEnd);
    sp.apply ();
    final Dialog progress = ConfirmDialog.createLoadingText
      (setA,
       setA.getString (R.string.loading_applying_title), setA.getString (R.string.loading_applying_text), null);
    final int themeMode = themeSetting;
    // The 800 ms delay lets the loading dialog appear before the night mode is changed.
    new Handler().postDelayed
      (new Runnable() {
	public void run() {
	  // Any exception from dismiss is swallowed, so setNightMode still runs.
	  try
	    {
	      progress.dismiss ();
	    }
	  catch (Exception e)
	    {}
	  AppUtils.setNightMode (setA, themeMode);
	}
      }, 800);
  }
  
  
  public AppThemeSetting()
  {
    super (108);
  }

  
  
}
