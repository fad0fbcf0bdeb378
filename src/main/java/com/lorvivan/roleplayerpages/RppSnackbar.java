/*
 * Builds a custom Material snackbar from the snackbar_rpp layout. makeSnackbar finds a host view
 * group by walking up from a view, inflates the content and builds the bar with a transparent
 * background, no padding, elevation and swipe dismissal in any direction. The private constructor
 * finds the message, action and image views, which setMessageAndAction fills through populate; an
 * action listener also dismisses the bar after it runs. Show and dismiss events reach private
 * hooks with empty bodies.
 */
package com.lorvivan.roleplayerpages;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.ContentViewCallback;

public class RppSnackbar extends BaseTransientBottomBar<RppSnackbar>
  {
  /**
   * View ids inside the snackbar layout, read by the constructor and by bindViews.
   */
  public static int textId = R.id.rpp_snackbar_text;
  public static int actionId = R.id.rpp_snackbar_action;
  public static int imageId = R.id.rpp_snackbar_image;

  private View.OnClickListener actionListener = null;

  private TextView messageView;
  private Button actionButton;
  private ImageView imageView;

  public static void setText(TextView view, CharSequence text)
    { view.setText(text); }

  /**
   * Acts only when the bar sits in a CoordinatorLayout; a SwipeDismissBehavior found there is set
   * to accept swipes in any direction and then set back on the params.
   */
  private static void applySwipeBehavior(RppSnackbar snackbar)
    {
    ViewGroup.LayoutParams lp = snackbar.getSnackbarLayoutParams();
    if (lp instanceof CoordinatorLayout.LayoutParams)
      {
      CoordinatorLayout.LayoutParams coLp = (CoordinatorLayout.LayoutParams) lp;
      CoordinatorLayout.Behavior<?> behavior = coLp.getBehavior();
      if (behavior instanceof SwipeDismissBehavior)
        ((SwipeDismissBehavior) behavior).setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY);
      coLp.setBehavior(behavior);
      }
    }

  /**
   * Copies the message, action text and action colour of an existing snackbar into another view
   * with the same ids; with a null snackbar and listener, no click handler is bound.
   */
  public static void bindViews(RppSnackbar snackbar, View viewToAdd)
    {
    populate(
        null,
        (TextView) viewToAdd.findViewById(RppSnackbar.textId),
        snackbar.getMessage(),
        (Button) viewToAdd.findViewById(RppSnackbar.actionId),
        snackbar.getActionText(),
        snackbar.getActionTextColor(), null
    );
    }

  /**
   * Walks up from the view and returns the first CoordinatorLayout or window content FrameLayout
   * reached. If neither is found it returns the last other FrameLayout passed, which is the
   * outermost one, or null. Example: a button in a plain FrameLayout inside the content frame
   * returns the content frame.
   */
  public static ViewGroup findSuitableParent(View view)
    {
    ViewGroup fallback = null;
    do
      {
      if (view instanceof CoordinatorLayout)
        {
        return (ViewGroup) view;
        }
      else if (view instanceof FrameLayout)
        {
        if (view.getId() == android.R.id.content)
          return (ViewGroup) view;
        else
          fallback = (ViewGroup) view;
        }

      // The walk ends when the parent is null or not a View.
      if (view != null)
        {
        final ViewParent parent = view.getParent();
        view = parent instanceof View ? (View) parent : null;
        }
      }
    while (view != null);

    return fallback;
    }

  public static RppSnackbar makeSnackbar(View view, int duration)
    {
    ViewGroup parent = findSuitableParent(view);
    // Without a host no bar is built and null is returned, so callers must check the result.
    if (parent == null)
      return null;

    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    final int backColor = parent.getResources().getColor(R.color.miocol_trasparente);
    final float elevation = parent.getResources().getDimension(R.dimen.rpp_snackbar_elevation);
    // Inflated against the parent for its layout params but not attached to it.
    final View content = inflater.inflate(R.layout.snackbar_rpp, parent, false);

    SnackbarCallback callback = new SnackbarCallback(content);
    RppSnackbar snackbar = new RppSnackbar(parent, content, callback);
    snackbar.setDuration(duration);

    // setElevation needs LOLLIPOP or later.
    if (AppUtils.isApiAtLeast(Build.VERSION_CODES.LOLLIPOP))
      snackbar.getView().setElevation(elevation);
    snackbar.getView().setPadding(0, 0, 0, 0);
    snackbar.getView().setBackgroundColor(backColor);

    applySwipeBehavior(snackbar);

    return snackbar;
    }

  private void onSnackbarDismissed(RppSnackbar rppSnackbar, int event)
    {
    }

  private void onSnackbarShown(RppSnackbar rppSnackbar)
    {
    }

  /**
   * Blank action text hides the button, otherwise the text and colour are set and the button is
   * shown. A listener is bound only when given.
   */
  private static void populate(RppSnackbar snackbar, TextView messageView, String messageText, Button actionButton, String actionText, int actionTextColor, View.OnClickListener actionListener)
    {
    setText(messageView, messageText);
    if (AppUtils.hasNonBlankText(actionText))
      {
      setActionText(actionButton, actionText);
      setActionTextColor(actionButton, actionTextColor);
      }
    else
      actionButton.setVisibility(View.GONE);
    if (actionListener != null)
      bindAction(actionButton, snackbar, actionListener);
    }

  private static void bindAction(Button actionButton, final RppSnackbar snackbar, final View.OnClickListener actionListener)
    {
    actionButton.setOnClickListener(new View.OnClickListener()
    {
    @Override
    public void onClick(View view)
      {
      actionListener.onClick(view);
      // Dismissal runs after the caller's listener, so the listener can still use the snackbar.
      snackbar.dismiss();
      }
    });
    }

  private static void setActionText(Button actionButton, CharSequence actionText)
    {
    actionButton.setText(actionText);
    actionButton.setVisibility(View.VISIBLE);
    }

  public static void setActionTextColor(Button actionButton, int textColor)
    { actionButton.setTextColor(textColor); }


  // <editor-fold defaultstate="collapsed" desc="GETTERS">
  public RppSnackbar withDuration(int duration)
    { return (RppSnackbar) super.setDuration(duration); }

  public int getActionTextColor()
    { return getActionButton().getCurrentTextColor(); }

  /**
   * Read back from the button, so they reflect what populate last set.
   */
  public String getActionText()
    { return getActionButton().getText().toString(); }

  public Button getActionButton()
    { return actionButton; }

  public ViewGroup.LayoutParams getSnackbarLayoutParams()
    { return getView().getLayoutParams(); }

  public String getMessage()
    { return getMessageView().getText().toString(); }

  public TextView getMessageView()
    { return messageView; }

  public void setMessageAndAction(String text, String actionText, int actionTextColor, View.OnClickListener actionListener)
    { populate(this, getMessageView(), text, getActionButton(), actionText, actionTextColor, actionListener); }

  // </editor-fold defaultstate="collapsed" desc="GETTERS">


  private RppSnackbar(ViewGroup parent, View content, SnackbarCallback callback)
    {
    super(parent, content, callback);

    messageView = (TextView) content.findViewById(textId);
    actionButton = (Button) content.findViewById(actionId);
    imageView = (ImageView) content.findViewById(imageId);

    getView().setFitsSystemWindows(true);

    if (AppUtils.isApiAtLeast(Build.VERSION_CODES.LOLLIPOP))
      {
      float elevation = content.getResources().getDimension(R.dimen.rpp_snackbar_elevation);
      getView().setElevation(elevation);
      }

    // Forwards the base bar's shown and dismissed events to onSnackbarShown and
    // onSnackbarDismissed.
    addCallback(new BaseCallback<RppSnackbar>()
    {
    @Override
    public void onDismissed(RppSnackbar rppSnackbar, int event)
      { notifyDismissed(rppSnackbar, event); }

    @Override
    public void onShown(RppSnackbar rppSnackbar)
      { notifyShown(rppSnackbar); }

    public void notifyDismissed(RppSnackbar rppSnackbar, int event)
      {
      onSnackbarDismissed(rppSnackbar, event);
      }

    public void notifyShown(RppSnackbar rppSnackbar)
      {
      onSnackbarShown(rppSnackbar);
      }
    });
    }


  /**
   * Content callback whose animation hooks are empty, so the content gets no animation of its own
   * beyond the bar's.
   */
  private static class SnackbarCallback implements ContentViewCallback
    {
    private View contentView;

    public SnackbarCallback(View contentView)
      { this.contentView = contentView; }

    @Override
    public void animateContentIn(int event, int latestSnackbarId)
      {
      }

    @Override
    public void animateContentOut(int event, int latestSnackbarId)
      {
      }
    }
  }
