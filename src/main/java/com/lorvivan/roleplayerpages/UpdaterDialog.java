/*
 * Shows a dialog listing downloadable packages and lets the user download one. onOverlayShown
 * binds views, sets texts and listeners, and starts the loader. onJsonResult shows a loading state
 * while the code is 0, turns a successful array into a MatrixCursor for a grid adapter, and shows
 * an error for other codes. Tapping a list item fills a details panel and slides it in over a
 * dimmed background; its button runs a download task, and a successful download goes to the host
 * with id 1 and closes the dialog. Host callbacks are forwarded to the caller given to showDialog.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.Locale;

import org.json.JSONArray;

public class UpdaterDialog extends BaseDialog2 implements BaseDialog2.Host, JsonResultCallback
{
    /**
     * Caller passed to showDialog. Host callbacks are forwarded to it when it is non-null, and a
     * finished download reports to it.
     */
    private BaseDialog2.Host listener;
    private TextView titleText, bodyText, statusText, infoText4, detailTitle, detailSubtitle;
    private Button downloadButton;
    private RecyclerView recyclerView;
    private DownloadListAdapter adapter;
    private View background, loadingView, detailsLayout;
    private ImageView backButton, helpButton;
    /**
     * Activity passed to showDialog; its asyncFragment hosts the download task.
     */
    private RolePlayerActivity dataSource;
    private View closeButton, infoContainer4;
    private TextView detailInfo;
    private ScrollView scrollView;
    /**
     * Set while the details panel animates in or out. showDetailsAnimated and hideDetails skip
     * their animation work while it is set, and unlockAfterDelay clears it.
     */
    private boolean animating=false;

    private void hostResie()
    {
    }

    private void restoreState(Bundle state)
    {
    }

    /**
     * Must run before the other view methods, because they all use these fields. Searching inside
     * detailsLayout picks the panel's own views for ids such as txt1 and txt3, which are also used
     * for the dialog's title and body.
     */
    private void hostBodyView(View view)
    {
        titleText=(TextView)view.findViewById(R.id.txt1);
        bodyText=(TextView)view.findViewById(R.id.txt3);

        statusText = (TextView) view.findViewById(R.id.txtZenHint);
        loadingView=view.findViewById(R.id.vLoading);
        helpButton=(ImageView)view.findViewById(R.id.imgHelp);

        recyclerView=(RecyclerView)view.findViewById(R.id.popup_lista);

        scrollView=(ScrollView)view.findViewById(R.id.scrollTxtOver);

        infoContainer4=view.findViewById(R.id.info_container);
        infoText4 = (TextView)view.findViewById(R.id.info_text);
        closeButton=view.findViewById(R.id.btn_close_info);

        background=view.findViewById(R.id.pageBg);

        detailsLayout=view.findViewById(R.id.layDetails);
        downloadButton=(Button)detailsLayout.findViewById(R.id.btn_download);
        backButton=(ImageView)detailsLayout.findViewById(R.id.imgBack);
        detailTitle=(TextView)detailsLayout.findViewById(R.id.txt1);
        detailSubtitle=(TextView)detailsLayout.findViewById(R.id.txt2);
        detailInfo=(TextView)detailsLayout.findViewById(R.id.txt3);
        AppUtils.marqueeText(detailInfo);
    }

    private void showDetails(String author, String description, String filename, String info, String locale, final String internal, String subtitle)
    {
        // The info line joins filename, info and a locale tag through AppUtils.joinNonEmpty, with
        // " • " between parts. For locale "it" the tag is "[IT] " followed by that language's name
        // in the device's default language. A blank locale gives an empty tag.
        String details  =AppUtils.joinNonEmpty(filename,
				AppUtils.joinNonEmpty(info,
						AppUtils.hasNonBlankText(locale)?
								"["+locale.toUpperCase()+"] " +
										new Locale(locale).getDisplayLanguage():"", " • "), " • ");

        detailTitle.setText(author);
        detailSubtitle.setText(description);
        detailInfo.setText(details);
        // The label is the download string passed through appendNewline, then "≈" and the
        // subtitle.
        downloadButton.setText(AppUtils.appendNewline(getString(R.string.download))+"\u2248"+subtitle);
		// Each call sets a new listener, so the button always downloads the package shown last.
		downloadButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
        
				startDownload(internal);
			}
		});
		
        // Any open info panel is hidden so it does not stay over the details.
        hideInfo();
        showDetailsAnimated();
    }
    
    
    private void fetchUpdates()
    {
        //Loads the package list; the result arrives in onJsonResult
        new PackagesLoader(getContext(), null, this);
    }

    //############################################When our Loader ends with a result, update the view

    @Override
    public void onJsonResult(int loaderId, int errorCode, String errorMessage, JSONArray array, Bundle arguments)
    {
        //0: still working, 1: success, anything else: error
        if(errorCode==0)
        {
            // While the loader reports code 0, the spinner and the loading text stay visible.
            showLoading();
        }
        else
        {
            hideLoading();
            // On success, only loader id 10001 fills the list; results from other ids are dropped
            // once the spinner is hidden. Any code other than 0 or 1 shows the connection error
            // and hides the list.
            switch(errorCode)
            {
                case 1:
                    switch(loaderId)
                    {
                        case 10001:
                            hideLoading();
                            showResults(toCursor(array));
                            break;
                    }
                    break;

                default:
                    setStatus(true, false, false);
                    break;
            }
        }
    }

    //############################################Inside ...onJsonResult(...), handle "json > cursor" transformation

    private Cursor toCursor(JSONArray array)
    {
        // A null array yields a null cursor, which showResults treats as no data.
        if(array==null)
            return null;
        MatrixCursor cursor = new MatrixCursor(DownloadListAdapter.getProjection());
        AppUtils.fillCursorFromJson(cursor, array, null);
        return cursor;
    }

    //############################################We previously collected results, let's show them in the list

    private int getSpanCount()
    {
        // The column count comes from an integer resource, so it can differ between screen
        // configurations.
        return getContext().getResources().getInteger(R.integer.span_colonne_expansions);
    }

    private void showResults(Cursor cursor)
    {
        // An empty cursor shows the no-data message. Otherwise the status text hides and the list
        // becomes visible again, because setStatus left it INVISIBLE during loading.
        if(cursor==null || !cursor.moveToFirst())
        {
            setStatus(false, true, false);
            return;
        }
        else
        {
            setStatus(false, false, false);
            recyclerView.setVisibility(View.VISIBLE);
        }
        boolean askName=false;
        // Later loads swap the new cursor into the existing adapter, which keeps its listener and
        // layout manager; only the first load creates these.
        if(adapter!=null)
			adapter.swapCursor(cursor, false, true, false);
		else
		{
			adapter=new DownloadListAdapter(getContext(), askName, cursor);
			adapter.setListener(new InventoryItemListener()
			{
				@Override
				public void onItemBound(int pos_, View tag, RecyclerEngine.RecyclerHolder holder_)
				{
				}
						
				@Override
				public boolean onItemLongClick(View tag, RecyclerEngine.RecyclerHolder holder)
				{
					return false;
				}
	
				@Override
				public void onItemClick(View tag, RecyclerEngine.RecyclerHolder holder)
				{
					//the settings entry of the list opens the settings screen
					if(holder.viewType==9)
					{
						openSettings();
						return;
					}
					// Each value is read from the tapped row's extras. The download address is the
					// base built by ServerAddress.of followed by the row's filename.
					String name=holder.getExtraString("name");
					String internal=ServerAddress.of("https://downloads.example/the20/packages/")+holder.getExtraString("filename");
					String description=holder.getExtraString("description");
					String author=holder.getExtraString("author");
					String date=holder.getExtraString("date");
					String lang=holder.getExtraString("locale");
					String subtitle=holder.getExtraString("size");
					showDetails(name, description, author, date, lang, internal, subtitle);
				}
			});
			recyclerView.setLayoutManager(new StaggeredGridLayoutManager(getSpanCount(), StaggeredGridLayoutManager.VERTICAL));
			recyclerView.setAdapter(adapter);
		}
    }
	

    @Override
    public void onResult(int id, Bundle args, BaseDialog2 ref, Activity context)
    {
        // Results from other dialogs are passed straight to the caller.
        if(listener!=null)
            listener.onResult(id,args, ref, context);
    }
    
    
    //############################################GUI things

    private boolean hideDetails()
    {
        // Returns true whenever the panel is visible, even if an animation is running and nothing
        // is done, so a back press during the slide-in is still consumed.
        if(detailsLayout.getVisibility()!=View.VISIBLE)
            return false;
        if(!isAnimating())
        {
            lockAnimation();
			KeyboardLayoutListener.hideDialogKeyboard(getDialog());
            // The panel and the background each hide when their own exit animation ends. The lock
            // is cleared as soon as the panel is gone.
            int dur=AppUtils.animateView(getContext(), detailsLayout, R.anim.exit_slide_to_right_simple);
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    detailsLayout.setVisibility(View.GONE);
                    unlockAfterDelay(0);
                }
            }, dur);
            dur=AppUtils.animateView(getContext(), background, R.anim.exit_alpha);
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    background.setVisibility(View.GONE);
                }
            }, dur);
        }

        return true;
    }

    private boolean hideInfo()
    {
        // Only a GONE panel counts as closed; a panel that is INVISIBLE still starts the exit
        // animation.
        if(infoContainer4.getVisibility() == View.GONE)
            return false;

        int dur=AppUtils.animateView(getContext(), infoContainer4, R.anim.exit_disappear_to_bottom_half);
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The visibility change runs after the animation, and any exception it throws then
                // is swallowed.
                try
                {
                    infoContainer4.setVisibility(View.GONE);
                }
                catch(Exception e){}
            }
        }, dur);
        return true;
    }

    private void hideLoading()
    {
        loadingView.setVisibility(View.GONE);
    }

    private void setupInfoListeners()
    {
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideInfo();
            }
        });

        infoContainer4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideInfo();
            }
        });
    }

    private void lockAnimation()
    {
        animating=true;
    }

    private boolean isAnimating()
    {
        return animating;
    }

    /**
     * A zero delay clears the flag at once. Any other value clears it after that many
     * milliseconds, such as an animation duration returned by animateView.
     */
    private void unlockAfterDelay(int time)
    {
        if(time==0)
        {
            animating=false;
            return;
        }
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                animating=false;
            }
        }, time);
    }

    private void setupClickListeners()
    {
        helpButton.setVisibility(View.VISIBLE);
        // Help shows the hint text in the info panel, with its close button visible.
        helpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showInfo(getString(R.string.settings_updater_hints), true);
            }
        });

        // The back arrow and a tap on the dimmed background both close the details panel.
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideDetails();
            }
        });

        background.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideDetails();
            }
        });
    }

    /**
     * If several flags are true, the last assignment wins: working overrides noData, which
     * overrides error. Any true flag also makes the list INVISIBLE, keeping its space. All-false
     * hides only the status text and leaves the list as it was.
     */
    private void setStatus(boolean error, boolean noData, boolean working)
    {
        if(error || noData || working)
        {
            if(error)
            {
                statusText.setText(AppUtils.appendNewline(getString(R.string.symbol_cuteface_damn))
						+getString(R.string.cloud_error_connection));
            }
            if(noData)
            {
                statusText.setText(getString(R.string.symbol_cuteface_nothinghere)+
						getString(R.string.settings_updater_window_none));
            }
            if(working)
            {
                statusText.setText(R.string.settings_updater_window_loading);
            }

            statusText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
        }
        else
        {
            statusText.setVisibility(View.GONE);
        }
    }

    private void showLoading()
	{
        loadingView.setVisibility(View.VISIBLE);
        setStatus(false, false, true);
	}

    private void showDetailsAnimated()
    {
        // Does nothing while animating or when the panel is already visible. The lock is held for
        // the length of the slide-in, and a zero duration clears it at once.
        if(!isAnimating() && detailsLayout.getVisibility() != View.VISIBLE)
        {
            lockAnimation();

            detailsLayout.setVisibility(View.VISIBLE);
            background.setVisibility(View.VISIBLE);
            int dur=AppUtils.animateView(getContext(), detailsLayout, R.anim.enter_slide_from_right);
            AppUtils.animateView(getContext(), background, R.anim.enter_alpha);
            unlockAfterDelay(dur);
        }
    }

    private void showInfo(String s, boolean cancel)
    {
        // An open panel keeps its text, so a second call is ignored rather than replacing the
        // message.
        if(infoContainer4.getVisibility() == View.VISIBLE)
            return;
        else
            infoContainer4.setVisibility(View.VISIBLE);
        infoText4.setText(s);
        // cancel decides whether the close button shows; clicking the panel itself closes it
        // either way.
        if(cancel)
            closeButton.setVisibility(View.VISIBLE);
        else
            closeButton.setVisibility(View.GONE);
        AppUtils.animateView(getContext(), infoContainer4, R.anim.enter_appear_from_bottom_half);
    }

    private void setInfoTexts()
    {
        titleText.setText(getString(R.string.settings_updater_title));
        bodyText.setText(R.string.settings_updater_text);
        bodyText.setVisibility(View.VISIBLE);
    }

    private void openSettings()
    {
        SettingsActivity.launch(getActivity());
    }

    private void startDownload(String url)
    {
		// The details panel is closed before the task starts. When the task ends, results without
		// a URI show an error snackbar and keep the dialog open. Otherwise the results go to the
		// caller with id 1, and the dialog is dismissed.
		hideDetails();
		new DownloadPackageTask(dataSource.asyncFragment, new ExportListener()
		{
			@Override
			public void onTaskComplete(AsyncTask task, Bundle results, Activity activity)
			{
				if(DownloadPackageTask.getUriFromBundle(results)==null)
				{
					showSnackbar(getString(R.string.error_cache_file));
				}
				else
				{
					getListener().onResult(1, results, UpdaterDialog.this, getActivity());
					dismiss();
				}
			}
		}, url);
    }

    public UpdaterDialog showDialog(Host caller, androidx.fragment.app.FragmentManager fm, RolePlayerActivity activity)
    {
        // Both references must be set before the dialog is shown, because onOverlayShown and
        // startDownload read them.
        listener=caller;
		dataSource=activity;
        super.showDialogInternal(this, R.style.MioDialog, R.layout.popup_updater, fm, getClass().getSimpleName(), false, false);
        return this;
    }

    @Override
    public void onOverlayShown(BaseDialog2 dialog, Bundle state)
    {
        // Views are bound first, since every later step uses the bound fields. The caller is
        // notified last, after the list load has started.
        hostBodyView(dialog.getView());

        hostResie();

        if(state!=null)
            restoreState(state);
        setInfoTexts();
        setupClickListeners();
		fetchUpdates();
		setupInfoListeners();
        if(listener!=null)
            listener.onOverlayShown(dialog, state);
    }
    
    public BaseDialog2.Host getListener()
    {
        return listener;
    }

    @Override
    public void onOverlayAttached(Activity context, BaseDialog2 dialog)
    {
        if(listener!=null)
            listener.onOverlayAttached(context, dialog);
    }

    @Override
    public BaseDialog2 getOverlay()
    {
        if(listener!=null)
            return listener.getOverlay();
        else
            return null;
    }

    @Override
    public Bundle getOverlayState()
    {
        // A missing listener and a null state from it both give an empty Bundle, so callers never
        // receive null.
        Bundle b=(listener!=null)?listener.getOverlayState():null;
        return b==null?new Bundle():b;
    }
	
	@Override
	public void onOverlayRestored(BaseDialog2 dialog, Bundle state)
	{
		if(listener!=null)
		listener.onOverlayRestored(dialog, state);
	}
	
	@Override
	public void onOverlayDismissed()
	{
		if(listener!=null)
			listener.onOverlayDismissed();
	}
	
    @Override
	public boolean onBackPressed()
	{
        // Back closes the details panel first, then the info panel, and only then defers to the
        // caller. With no caller, it returns false.
        if(hideDetails())
            return true;
        if(hideInfo())
            return true;

        if(this.listener!=null)
        {
            return this.listener.onBackPressed();
        }
        else
        {
            return false;
        }
	}
}
