/*
 * Shows and hides an overlay view inside a dialog with a three-state machine of HIDDEN, ANIMATING
 * and SHOWN. show and hide switch to ANIMATING at once and post a delayed task that sets the final
 * state 200 ms after the animation's returned duration, so calls during an animation are ignored
 * unless hide is forced. Null durations use the enter and exit helper animations, while set
 * durations use animateView and set visibility directly. The cancel button hides the panel and the
 * OK button runs the caller's listener.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class OverlayPanel
  {
  private Context context;

  private static final byte HIDDEN = 0;
  private static final byte ANIMATING = 1;
  private static final byte SHOWN = 2;
  private byte state = HIDDEN;

  /**
   * Null selects the helper animations in show and hide; a value is passed to animateView instead.
   */
  private Integer enterDuration = null;
  private Integer exitDuration = null;

  TextView titleView;
  TextView bodyView;

  private View overlay;

  /**
   * When set, its enabled state makes isBlocked return true.
   */
  private Toggle guard = null;
  private boolean locked = false;

  public OverlayPanel(Context context, View dialog, View.OnClickListener okBtnListener)
    {
    this.overlay = dialog.findViewById(R.id.lay_overlay_inside_dialog);
    this.context = context;

    overlay.findViewById(R.id.btn_ko).setOnClickListener(new View.OnClickListener()
    {
    @Override
    public void onClick(View v)
      {
      hide();
      }
    });

    overlay.findViewById(R.id.btn_ok).setOnClickListener(okBtnListener);

    this.titleView = overlay.findViewById(R.id.tv_overlay_title);
    this.bodyView = overlay.findViewById(R.id.tv_overlay_text);
    }

  // <editor-fold defaultstate="collapsed" desc="GETTERS">
  public ArrayList getDurations()
    {
    // Index 0 holds the enter and index 1 the exit duration; either may be null.
    ArrayList durations = new ArrayList();
    durations.add(0, enterDuration);
    durations.add(1, exitDuration);

    return durations;
    }

  public boolean isBlocked()
    {
    // The lock wins over the guard; with neither set, the panel is not blocked.
    if (locked)
      return true;

    if (guard != null)
      return guard.isEnabled();

    return false;
    }

  public String getBodyText()
    {
    // Any failure while reading the text yields an empty string.
    try
      {
      return bodyView.getText().toString();
      }
    catch (Exception ignored)
      {
      }

    return "";
    }

  public String getTitleText()
    {
    try
      {
      return titleView.getText().toString();
      }
    catch (Exception ignored)
      {
      }

    return "";
    }

  // </editor-fold>


  public void hide()
    { hide(false); }


  /**
   * force lets a hide interrupt a running animation but never acts on a panel already hidden.
   * Example: exitDuration 300 with animateView returning 300 makes the view GONE at 300 ms and the
   * state HIDDEN at 500 ms.
   */
  public void hide(boolean force)
    {
    if (isHidden())
      return;

    if (isAnimating() && !force)
      return;

    state = ANIMATING;

    int duration;
    if (exitDuration == null)
      duration = AppUtils.animateExit(context, overlay, 0);
    else
      {
      // Only this custom-duration branch sets the view GONE here, once the animation time has
      // passed.
      duration = AppUtils.animateView(context, overlay, exitDuration);

      Handler handler = new Handler();
      handler.postDelayed(new Runnable()
      {
      @Override
      public void run()
        {
        overlay.setVisibility(View.GONE);
        }
      }, duration);
      }

    // The extra 200 ms keeps the state ANIMATING a little past the animation, so a show right
    // after a hide is ignored until then.
    Handler handler = new Handler();
    handler.postDelayed(new Runnable()
    {
    @Override
    public void run()
      {
      state = HIDDEN;
      }
    }, duration + 200);
    }


  public boolean isAnimating()
    { return (state == ANIMATING); }

  public boolean isHidden()
    { return (state == HIDDEN); }

  public boolean isShown()
    { return (state == SHOWN); }


  public void setDurations(Integer enterDuration, Integer exitDuration)
    {
    this.setEnterDuration(enterDuration);
    this.setExitDuration(exitDuration);
    }

  public void setEnterDuration(Integer enterDuration)
    { this.enterDuration = enterDuration; }

  public void setExitDuration(Integer exitDuration)
    { this.exitDuration = exitDuration; }

  public void setLocked(boolean locked)
    { this.locked = locked; }

  public OverlayPanel setBodyText(String text)
    {
    bodyView.setText(text);
    return this;
    }

  public OverlayPanel setTitleText(String text)
    {
    titleView.setText(text);
    return this;
    }

  public void show()
    {
    // A show during a running hide is ignored, because the state is still ANIMATING.
    if (isShown() || isAnimating())
      return;

    state = ANIMATING;

    AppUtils.collapseView(context, overlay);

    int duration;
    if (enterDuration == null)
      duration = AppUtils.animateEnter(context, overlay, 0);
    else
      {
      // The custom path makes the view visible before animating it.
      overlay.setVisibility(View.VISIBLE);
      duration = AppUtils.animateView(context, overlay, enterDuration);
      }

    Handler handler = new Handler();
    handler.postDelayed(new Runnable()
    {
    @Override
    public void run()
      {
      state = SHOWN;
      }
    }, duration + 200);
    }


  public void toggle()
    {
    // ANIMATING matches no case, so a toggle during an animation does nothing.
    switch (state)
      {
      case (HIDDEN):
        show();
        break;
      case (SHOWN):
        hide();
        break;
      }
    }
  }
