package com.lorvivan.roleplayerpages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class DragDropPages {
	
	private int mDragId;
	private Bundle mExtras;
	private Context mContext;
	private View mDragView, mRootView;

	/**
	 * Null means no start point has been taken yet for the current drag.
	 */
	private float[] touchStart = null;
    /**
     * In pixels, compared with DragEvent coordinates.
     */
    private int touchSlop = 60;
	/**
	 * Becomes true once the slop is passed, and is passed to onDropped as its second argument.
	 */
	private boolean dragging = false;
	private Page mCurrentPage = null;
	private boolean hideDragView = false, restoreDragView = false;
    private boolean mActive = false, mStarted = false, mAnimating = false;

    private int animType = 1;// 1 = pulsazione
    private AnimatorSet animator = null;
    private View mBackground, tBackground, fakeView;
    private TextView mTextView_1, mTextView_2;

	private DragListener listener;
	private ArrayList<Page> pages;
    private String texto1val, texto2val;

    // Imposta il click sullo sfondo
    private void setupClickListener() {
        mBackground.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Se è attivo il drag and drop, fermalo
                if(mActive) stopDrag();
            }

        });
    }

    // Rileva il primo movimento del drag and drop oltre lo slop partendo dalle coordinate iniziali
    private void setupDragListener() {
        mRootView.setOnDragListener(new View.OnDragListener() {

            @Override
            public boolean onDrag(View v, DragEvent event) {
                final int action = event.getAction();
                switch(action) {
                    // L'utente comincia a muoversi
                    case DragEvent.ACTION_DRAG_LOCATION:
                        // Movimento già rilevato
                        if(dragging) return true;
                        //rileva le coordinate correnti, imposta quelle iniziali se necessario
                        final float X = event.getX();
                        final float Y = event.getY();

                        // The start point is the first location reported during the drag, not the
                        // original touch-down point.
                        if(touchStart == null) {
                            touchStart = new float[2];

                            touchStart[0] = X;
                            touchStart[1] = Y;
                        }

                        // Rileva il movimento, una volta solo
                        if (!isBeyondSlop(X, Y)) break;

                        dragging = true;

                        listener.onDragMoved(mDragId, mExtras); // Ora comincia il vero e proprio drag
                        break;
                    // FINE EVENTO MOVIMENTO
                }

                // Returning true, including for ACTION_DRAG_STARTED, keeps the root view receiving
                // the later location events of this drag.
                return true;
            }

        });
    }

    // Imposta i gestori degli eventi su tutte le pagine (solo la prima notifica inizio e fine)
    private void bindAllPages() {
        boolean first = true;
        for(Page p : pages) {
            // Every view with a drag listener receives ACTION_DRAG_STARTED and ACTION_DRAG_ENDED,
            // so only the first page reports them. Otherwise the listener would get one call per
            // page. With an empty page list nothing reports start or end, and ACTION_DRAG_ENDED
            // never calls stopDrag.
            bindPageDragListener(p, first);
            first = false;
        }
    }

    // Azzera i flag di visibilità e abilitazione delle pagine
    private void resetPageFlags(Page ...pages) {
        if(pages == null) return;
        for(Page p : pages) {
            p.setVisibleFlags(false);
            p.setEnabledFlags(false);
        }
    }

    // Configura i gestori eventi su una pagina
    private void bindPageDragListener(final Page page, final boolean dropEnabled) {
        page.getView().setOnDragListener(new View.OnDragListener() {

            @Override
            public boolean onDrag(View v, DragEvent event) {
                final int action = event.getAction();

                switch(action) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        // Solo la pagina incaricata notifica
                        if(!dropEnabled) return true;
                        // Notifica
                        if(listener != null) listener.onDragStarted(mDragId, mExtras);
                        return true;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        // Imposta la pagina corrente (quella sopra di cui siamo entrati a contatto)
                        // e aggiorna le etichette con quelle della pagina
                        mCurrentPage = page;
                        updateLabels(page.getTag(), page.getName(), false);

                        // Evidenzia la pagina
                        page.highlight();

                        // Notifica
                        if(listener != null) listener.onPageEntered(mDragId, mExtras, page);
                        return true;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        return true;
                    case DragEvent.ACTION_DRAG_EXITED:
                        // The current page is cleared only if it still points at this page, so a
                        // page entered in the meantime stays current. The labels then return to
                        // the defaults stored by setLabels.
                        if(mCurrentPage == page) mCurrentPage = null;
                        // REPRISTINA IL Label
                        refreshLabels();

                        // Ripristina la pagina
                        page.resetState();

                        // Notifica
                        if(listener != null) listener.onPageExited(mDragId, mExtras, page);
                        return true;
                    // The listener is notified before stopDrag, which sets mDragId to -1 and
                    // mExtras to null.
                    case DragEvent.ACTION_DRAG_ENDED:
                        // Solo la pagina incaricata notifica
                        if(!dropEnabled) return true;
                        // Notifica
                        if(listener != null) listener.onDropped(mDragId, dragging, mExtras, mCurrentPage);
                        // Ferma il drag and drop
                        stopDrag();
                        return true;

                    case DragEvent.ACTION_DROP:
                    default: // Ignora gli altri eventi
                        break;
                }
                return true;
            }

        });
    }
    
    //region << METODI PRIVATI >>
    
    /*
     * Calcola lo slop di un delta, ovvero identifica se lo spostamento x-y sono
     * maggiori di uno spot minimale che funge da "ogni x px rileva uno spostamento"
     * [le rilevazioni degli spostamenti sono lanciate rapidissimamente quindi una
     * singola pressione dell'utente genererebbe migliaia di "movimenti", con questo
     * metodo mitighiamo il problema]
     */
    private boolean isBeyondSlop(float x, float y) {
        // Each axis is checked on its own against touchSlop, and the test is strict. From a start
        // of (100, 100), the point (150, 170) is beyond because y moved 70. The point (160, 160)
        // moved exactly 60 on each axis and is not beyond.
        boolean r = ((x - touchStart[0] > touchSlop) || (x - touchStart[0] < -touchSlop))
                    ||
                    ((y - touchStart[1] > touchSlop) || (y - touchStart[1] < -touchSlop));
        return r;
    }

    // Crea e avvia l'animazione richiesta sulla view specificata
    public static AnimatorSet createAnimator(Context context, View view, int animType, int startDelay,  boolean useTransX) {
        // Only type 1 yields an animator. Any other type returns null and nothing pulses.
        switch(animType) {
            case 1 : // pulsazione
                return createBounceAnimator(context, view, startDelay, useTransX);
            default :
                return null;
        }
    }

    // Termina l'animazione corrente se è stata commissionata ad una pagina
    public static void cancelAnimator(Context context, int animType, AnimatorSet animator, View dragView, boolean moveBack) {
        // Appena prima resetta l'animatore di pulsazione se serve
        if(animator != null) {
            // Listeners are removed first because cancel() fires onAnimationEnd, and the bounce
            // listener would restart the set from there.
            animator.removeAllListeners();
            animator.cancel();
            // Calling end() after cancel() leaves the set in its finished state.
            animator.end();
        }

        // Appena dopo resetta la posizione della view se serve
        if(moveBack && dragView != null) {
            // Only the bounce type moves the view, so only it needs its translation reset.
            switch(animType) {
                case 1 : // pulsazione
                    dragView.setTranslationX(0);
                    dragView.setTranslationY(0);
                    // Ripristina l'oggetto
                    break;
                default :
                    break;
            }
        }
    }

    // Oscillazione verticale di 10dp ripetuta all'infinito
    public static AnimatorSet createBounceAnimator(Context context, View view, int startDelay, boolean fromCurrentPos) {
        if(view == null) return null;
        float offset = AppUtils.getDensity(context) * 10f;
        float[] from;
        // With fromCurrentPos the view's current translation X and Y are the base; otherwise the
        // bounce runs from translation 0 to offset.
        if(fromCurrentPos) from = new float[] { view.getTranslationX(), view.getTranslationY() };
        else from = new float[] { 0f, 0f };
        float[] to = new float[2];
        to[0] = from[0];
        to[1] = from[1] + offset;
        // For example, at density 2 the offset is 20 px, and one down-and-up cycle lasts 2600 ms.
        ObjectAnimator down = ObjectAnimator.ofFloat(view, "translationY", from[1], to[1]).setDuration(1300);
        ObjectAnimator up = ObjectAnimator.ofFloat(view, "translationY", to[1], from[1]).setDuration(1300);
        final AnimatorSet set = new AnimatorSet();
        set.playSequentially(down, up);
        set.setStartDelay(startDelay);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The restart uses no delay, so startDelay applies only to the first cycle. If a
                // restart throws, this listener is dropped and the loop stops.
                super.onAnimationEnd(animation);
                // Ricomincia subito
                try {
                    set.setStartDelay(0);
                    set.start();
                } catch (Exception e) {
                    set.removeListener(this);
                }
            }
        });
        set.start();
        return set;
    }

    // Avvia il drag and drop lanciando il clip data contenente il mDragId e un guscio vuoto
    private boolean startDragView(View view) {
        // Any view animation is stopped before the shadow is built from the view.
        view.clearAnimation();
        // The clip label is mDragId as text with empty content; no local state and no flags are
        // passed.
        return view.startDrag(ClipData.newPlainText(mDragId + "", ""),
                new View.DragShadowBuilder(view),
                null, 0);
    }

    // Avvia effettivamente il drag and drop sulla view
    private void startDragAndDrop(boolean withAnim) {
        mStarted = startDragView(mDragView);
        // If the system refuses the drag, everything is torn down at once. On success, only the
        // touch path starts the page pulses here; the inflate path relies on PageDelayTask.
        if(!mStarted) {
            AppUtils.logDebug("FALLITO dragAndDropEffettivo()");
            stopDrag();
        } else {
            // Avvia la pulsazione delle pagine
            if(!withAnim) notifyPagesEnter(pages);
            // Opzionale
            if(hideDragView) mDragView.setVisibility(View.INVISIBLE);
        }
    }

    // Avvia il drag and drop usando la fake view del layout overlay
    public void startDragWithInflate(FakeViewCallback callback,
                                     int layoutId, int dragId, Bundle extras, boolean withInflate, int animType, Page ...pages) {
        // Requires a view with id dragNdrop_fakeView in the root layout.
        if(fakeView == null) {
            AppUtils.logDebug("Non puoi avviare un drag&drop con inflate se nella layout overlay non c'è una view da usare come fake");
            return;
        }

        // Comincia lo start del drag
        mActive = true; // Disabilita nuovi comandi
        fakeView.setVisibility(View.VISIBLE);
        // The callback runs before startDrag, so the caller can fill the fake view before a drag
        // starts from it.
        if(callback != null) callback.onFakeViewReady(fakeView);
        // With translatePos true the fake view is hidden once the drag starts. With colorIn false
        // stopDrag does not show it again.
        startDrag(fakeView, layoutId, dragId, extras, withInflate, animType, true, false, pages);
    }

    // Metodo che avvia il drag and drop sulla view indicata
    public void startDrag(View viewToDrag, int layoutId, int dragId, Bundle extras, boolean withInflate, int animType, boolean translatePos, boolean colorIn, Page ...pages) {
        // mActive stays true until stopDrag. Every delayed task checks it and does nothing after a
        // stop.
        mActive = true; // Disbilita nuovi comandi
        mAnimating = false;

        // Reimposta le variabili globali
        touchStart = null;
        dragging = false;
        mDragId = dragId;
        mExtras = extras;
        hideDragView = translatePos;
        restoreDragView = colorIn;
        this.animType = animType;
        mCurrentPage = null;
        mDragView = viewToDrag;

        // Azzera i flag delle pagine
        resetPageFlags(pages);
        
        // Ripristina i testi nelle due TextView (al meno empty!)
        refreshLabels();

        // Mostra il SFONDO e i pages
        mRootView.setVisibility(View.VISIBLE);
        // Rileva il primo movimento oltre lo slop
        setupDragListener();
        
        bindAllPages(); // Per tutti i pages carica gli drag listener
        
        // Mostra lo sfondo e le pagine
        showBackground(layoutId, withInflate);

        // With withInflate the drag starts at once; otherwise the view bounces and waits for a
        // touch. An animator already held from earlier is reused rather than stacked.
        if(withInflate) {
            // Drag immediato
            startDragAndDrop(true);
        } else {
            // Imposta il tag come FAKE VIEW generator
            mDragView.setTag("FAKEVIEW");

            // Fai pulsare la view in attesa del tocco
            if(this.animator == null)
                this.animator = createAnimator(getContext(), mDragView, this.animType, 0, false);

            // Al tocco ferma la pulsazione e avvia il drag
            mDragView.setOnTouchListener(new View.OnTouchListener() {
                // Fires on the first touch event of any kind and consumes it. It then unregisters
                // itself, so the drag starts only once.
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Ferma la pulsazione e riporta la view in posizione
                    cancelAnimator(getContext(), animType, animator, mDragView, true);
                    animator = null;

                    // Comincia il drag
                    startDragAndDrop(false);

                    // Rimuovi il listener
                    mDragView.setOnTouchListener(null);

                    return true;
                }
            });
        }
    }

    // Avvia la pulsazione di tutte le pagine
    private void notifyPagesEnter(ArrayList<Page> returnTo) {
        int pulseStarted = 0;
        for(final Page p : returnTo) {
            // new Handler() binds to the calling thread's looper, so these methods must run on a
            // thread with a looper, such as the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A page is skipped if the drag stopped while it was waiting.
                    if(!mActive) return;
                    p.startPulse(getContext());
                }
            }, pulseStarted);
            // Starts are staggered: three pages with the default enterDuration of 120 ms pulse at
            // 0, 120 and 240 ms. Layout pages (mode 2) add 0.
            pulseStarted += p.getEnterDuration(); // in ms
        }
    }

    // Nasconde i pages (LAYOUT MOSTRATO) dopo qualche millisecondo
    private int hidePagesDelayed(ArrayList<Page> target) {
        int nextAnim = 0;
        if(target != null)
            for(final Page p : target) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Nascondi il layout
                        p.animateOut(getContext(), p.getExitAnim());
                    }
                }, nextAnim);
                // Pages are staggered in the same way by exitDuration, 40 ms apart by default, and
                // the total is returned.
                nextAnim += p.getExitDuration(); // in ms
            }
        return nextAnim;
    }

    // Mostra lo sfondo e pianifica l'entrata delle pagine
    private void showBackground(int layoutId, boolean withInflate) {
        // mAnimating stays true until the longer of the background fade and the page schedule
        // ends. For example, a 500 ms fade and three 120 ms pages give 500 ms.
        mAnimating = true;
        int durationAnim = 0, durationLayout = 0;
        // Mostra lo sfondo se nascosto
        if(mBackground.getVisibility() != View.VISIBLE) {
            // The enter animation runs only if the background was hidden, so a second start does
            // not replay it.
            mBackground.setVisibility(View.VISIBLE);
            durationAnim = AppUtils.animateView(getContext(), mBackground, R.anim.enter_alpha_long);
        }

        // Pianifica l'entrata delle pagine
        durationLayout = schedulePages(pages, layoutId, withInflate);
        // Ma qual'è l'attesa totale?
        durationLayout = (durationAnim > durationLayout) ? durationAnim : durationLayout;
        // Fine dell'animazione
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAnimating = false;
            }
        }, durationLayout);
    }

    // Pianifica l'entrata dei pages a intervalli
    private int schedulePages(ArrayList<Page> target, int layoutId, boolean withInflate) {
        int pulseStarted = 0;
        for(final Page p : target) {
            new Handler().postDelayed(new PageDelayTask(this, p, layoutId, withInflate), pulseStarted);
            pulseStarted += p.getEnterDuration(); // in ms
        }
        return pulseStarted;
    }

    // Nasconde il pages (LAYOUT MOSTRATO)
    private void hideBackground() {
        int durationAnim = 0, durationLayout = 0;
        // Se sta ancora animando nascondi subito lo sfondo
        if(mAnimating) {
            // If the entrance is still running, the background is hidden at once without an exit
            // animation.
            mBackground.clearAnimation(); // fermalo!
            mBackground.setVisibility(View.INVISIBLE);
        } else if(mBackground.getVisibility() == View.VISIBLE) {
            mAnimating = true;
            durationAnim = AppUtils.animateView(getContext(),
                    mBackground, R.anim.exit_alpha_long);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mBackground != null)
                        mBackground.setVisibility(View.INVISIBLE);
                }
            }, durationAnim);
        }


        // Ma nasconde i pages (sfondo trasparente)
        mAnimating = true;
        // mAnimating is set true regardless of the branch above, so it stays set until the root
        // view is hidden.
        durationLayout = hidePagesDelayed(pages);
        // Ma qual'è l'attesa totale?
        durationLayout = (durationAnim > durationLayout) ? durationAnim : durationLayout;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The root view is hidden only after both the background and the pages have
                // finished leaving.
                mRootView.setVisibility(View.INVISIBLE);

                // Ripristina flag di esecuzione
                mAnimating = false;
            }
        }, durationLayout);
    }

    // Usato dai task di entrata delle pagine
    boolean isActive() {
        return mActive;
    }
    //endregion

    //region << METODI PUBLICI >>

    // Aggiorna tutte le pagine a intervalli
    public void updatePages(int index, boolean move, boolean show) {
        int delay = 0;
        // Updates are staggered by exitOffset: 120 ms by default, 0 for layout pages. Updates that
        // come due after a stop are skipped.
        for(final Page p : pages) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!mActive) return;
                    p.updatePage(getContext(), index, move, show);
                }
            }, delay);
            delay += p.getExitOffset(); // in ms
        }
    }

    // Metodo che ritorna la view root
    public View getRootView() {
        return this.mRootView;
    }

    // Ritorna il contesto
    public Context getContext() {
        return this.mContext;
    }

    // Trova la pagina grazie all'ID fornito
    public Page findPageById(int r){
        Page target = null;
        if(pages != null)
            for(Page p : pages)
                if(p.getId() == r) target = p;
        return target;
    }

    // Ripristina i valori passati e usa quelli
    public void refreshLabels() {
        updateLabels(texto1val, texto2val, false);
    }

    // Memorizza i testi predefiniti delle etichette
    public void setLabels(String text1, String text2) {
        // A null argument keeps the previous default.
        if(text1 != null) texto1val = text1;
        if(text2 != null) texto2val = text2;
    }

    // Attiva/Disattiva il tutto maiuscolo al TextView
    public void setAllCaps(boolean val) {
        mTextView_1.setAllCaps(val);
    }

    // Imposta i valori della view del testo nei corretti TextView
    public void updateLabels(String text1, String text2, boolean useAnim) {
        // Null leaves a label's text unchanged, while "" clears it. A blank label is GONE, and the
        // text background is hidden only when both labels are blank.
        if(text1 != null) mTextView_1.setText(text1);
        if(text2 != null) mTextView_2.setText(text2);

        if(!AppUtils.hasNonBlankText(mTextView_1.getText().toString()))
            mTextView_1.setVisibility(View.GONE);
        else
            mTextView_1.setVisibility(View.VISIBLE);

        if(!AppUtils.hasNonBlankText(mTextView_2.getText().toString()))
            mTextView_2.setVisibility(View.GONE);
        else
            mTextView_2.setVisibility(View.VISIBLE);

        if(!AppUtils.hasNonBlankText(mTextView_1.getText().toString()) &&
                !AppUtils.hasNonBlankText(mTextView_2.getText().toString())) {
            tBackground.clearAnimation();
            tBackground.setVisibility(View.INVISIBLE);
        } else {
            tBackground.setVisibility(View.VISIBLE);
            if(useAnim) AppUtils.animateView(getContext(), tBackground, R.anim.pulse_down);
        }
    }

    // Imposta il gestore degli eventi del drag and drop
    public void setListener(DragListener listener) {
        this.listener = listener;
    }

    // Imposta le pagine
    public void setPages(Page ...target) {
        // Always replaces the list; null gives an empty list.
        pages = new ArrayList<Page>();
        if(target != null) pages.addAll(Arrays.asList(target));
    }

    // Ferma il drag and drop e nasconde sfondo e pagine
    public boolean stopDrag() {
        // Does nothing and returns false when no drag is active, so the background click and
        // ACTION_DRAG_ENDED can both call it.
        if(!mActive) return false;
        mActive = false;
        mStarted = false;
        dragging = false;
        touchStart = null;
        mExtras = null;
        mDragId = -1;
        cancelAnimator(getContext(), animType, animator, mDragView, true);
        animator = null;
        if(mDragView != null) {
            // The drag view is hidden here and shown again below only when restoreDragView
            // (colorIn) was set.
            mDragView.setVisibility(View.INVISIBLE);
            mDragView.setOnTouchListener(null);
        }
        updateLabels("", "", false);
        hideBackground();
        if(mDragView != null && restoreDragView) mDragView.setVisibility(View.VISIBLE);
        return true;
    }
    
    //endregion

    /** < CLASSE > */
    // Istanza su classe dinamica!
    public class Page {

        /**
         * Inner class, so each Page belongs to the DragDropPages that created it. The flag lists
         * and child views share the same index.
         */
        private String tag, name;
        private View view;
        /**
         * Mode 2 pages fade between alpha 0 and 1 and never move or pulse. Mode 1 pages scale to
         * 1.3 on highlight.
         */
        private int mode = 0, type;// 1 = bottone (scala), 2 = layout (dissolvenza)
        private int pageId, animType;
        private ArrayList<View> views;
        private ArrayList<int[]> positions;
        private ArrayList<Boolean> enabledFlags, visibleFlags;
        private Integer enterAnim = R.anim.enter_pulse_half, exitAnim = R.anim.exit_pulse_half;
        private int enterDuration = 120, exitDuration = 40, enterOffset = 0, exitOffset = 120, phase = 0, lastIndex = 0;

        private boolean hasPositions;
        private AnimatorSet animator = null;

        private void fadeTo(boolean visible) {
            if(visible) getView().setAlpha(1f);
            else getView().setAlpha(0f);
        }

        // Posiziona avanti e indietro la view
        private int moveTo(View view, int[] position, boolean useAnim) {
            // An animated move takes 400 ms; otherwise it is immediate and returns 0.
            int r = useAnim ? 400 : 0;
            AppUtils.moveViewTo(view, position, r);
            return r;
        }

        // Ritorna la durata
        public int getEnterDuration() {
            return enterDuration;
        }

        // Ritorna l'offset prima di partire
        public int getEnterOffset() {
            return enterOffset;
        }

        // Ritorna la durata

        public int getExitDuration() {
            return exitDuration;
        }

        // Ritorna l'offset prima di partire
        public int getExitOffset() {
            return exitOffset;
        }

        // Restituisci l'ID
        public int getId() {
            return pageId;
        }

        // Restituisci il tipo
        public int getType() {
            return type;
        }

        // Restituisci la posizione richiesta
        public int[] getPosition(int index) throws Exception {
            int[] r;
            try {
                View currentView = views.get(index);
                r = AppUtils.getLocationInWindow(currentView);
                return r;
            } catch (Exception e) {
                throw new Exception(e.getMessage());
            }
        }

        // Restituisci la posizione richiesta
        public int[] getStoredPosition(int index) throws Exception {
            int[] r;
            try {
                r = positions.get(index);
                return r;
            } catch (Exception e) {
                throw new Exception(e.getMessage());
            }
        }

        // Restituisci il nome del pages
        public String getName() {
            return name;
        }

        // Restituisci il tipo di animazione
        public int getAnimType() {
            return animType;
        }

        // Ottieni l'animazione di uscita
        public Integer getExitAnim() {
            return exitAnim;
        }

        // Imposta l'animatore della pulsazione
        public void setAnimator(AnimatorSet animator) {
            this.animator = animator;
        }
        // Avvia la pulsazione se richiesta ed opportuna
        public void startPulse(Context context) {
            // Procedi SOLO se richiesto
            if(this.getAnimType() == 0) return;
            // Procedi SOLO SE è selezionabile (è interattivo)
            if(!this.isEnabled()) return;
            // Procedi SOLO SE la view è libera da altre pulsazioni
            if(this.animator != null) return;
            // Avvia ora!
            this.getView().setTag(this.getTag());
            // The pulse starts after enterOffset (0 by default) and repeats until animateOut
            // cancels it.
            this.setAnimator(createAnimator(context, this.getView(), this.getAnimType(),
                    this.getEnterOffset(), true));
        }

        // Ripristina lo stato normale della pagina
        public void resetState() {
            switch (mode) {
                case 2 : // layout
                    fadeTo(false);
                    break;
                case 1 : // bottone
                    // Riporta lo scale a 1f
                    getView().setScaleX(1f);
                    getView().setScaleY(1f);
                    break;
                default :
                    break;
            }
        }

        // Evidenzia lo state pagina
        public void highlight() {
            switch (mode) {
                case 2 : // layout
                    fadeTo(true);
                    break;
                case 1 : // bottone
                    getView().setScaleX(1.3f);
                    getView().setScaleY(1.3f);
                    break;
                default :
                    break;
            }
        }

        // Aggiorna la pagina
        public int updatePage(Context context, int index, boolean move, boolean show) {
            // Se il mode è layout
            if(mode == 2) move = false;

            // Guarda se va attivata
            final boolean enabled = enabledFlags.get(index);
            // enabledFlags.get above throws for an out-of-range index. Only the position lookups
            // below are caught.
            int moveDur = 0, exitAnimDur = 0, enterAnimDur = 0;

            if(!enabled) {
                // A hidden page gets no exit animation, but animateOut still cancels its pulse.
                exitAnimDur = isVisible() ? animateOut(context, exitAnim) : animateOut(context, null);
            } else {
                // Spostalo
                try {
                    // Stored positions take priority; otherwise the window location of the child
                    // view at index is used.
                    int[] destination = hasPositions ? getStoredPosition(index) : getPosition(index);
                    moveDur = moveTo(getView(), destination, move);
                } catch (Exception e) {
                    // Posizione non disponibile: resta dov'è
                }

                // Mostralo
                if(mode != 2) {
                    // Layout pages are not animated in when enabled.
                    enterAnimDur = !isVisible() ? animateIn(context, enterAnim, show) : animateIn(context, null, show);
                }
            }

            // Se non è né visibile né abilitata portala fuori dallo schermo
            final boolean visible = visibleFlags.get(index);
            if(!visible && !enabled) {
                // A page neither visible nor enabled at this index is parked off screen at (-200,
                // -200).
                moveTo(getView(),new int[] { -200, -200 }, false);
            }
            // isEnabled reads lastIndex when a pulse is about to start.
            lastIndex = index;
            // Returns the total time, for example 400 ms for an animated move plus the enter
            // animation.
            return moveDur + exitAnimDur + enterAnimDur;
        }

        // Animazione dell'entrata
        private int animateIn(Context context, Integer theAnim, boolean startPulse) {
            int animDuration = 0;

            // Mostrati
            fadeTo(true);

            if(theAnim != null) animDuration = AppUtils.animateView(context, getView(), theAnim);
            // Nessuna animazione se non serve

            // Fai pulsare se richiesto
            if(startPulse) {
                // The pulse waits for the enter animation. startPulse refuses if the page is
                // disabled, has animType 0, or is already pulsing.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startPulse(context);
                    }
                }, animDuration);
            }

            return animDuration;
        }

        // Animazione dell'uscita
        public int animateOut(Context context, Integer theAnim) {
            int animDuration = 0;
            getView().clearAnimation();
            // The pulse is cancelled without moving the view back.
            cancelAnimator(context, getAnimType(), animator, getView(), false);
            this.animator = null;

            // Se è mostrato posso animare
            if(!isVisible()) return animDuration;

            // A hidden page has already returned 0 above, without scheduling anything.
            if(theAnim != null) animDuration = AppUtils.animateView(context, getView(), theAnim);
            // Nessuna animazione se non serve

            // Nascondi DOPO
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Ripristina la sagoma
                    resetState();
                    // Poi nascondila
                    fadeTo(false);
                }
            }, animDuration);

            return animDuration;
        }

        // Calcola se la view è visibile
        public boolean isVisible() {
            // Visibility is tracked by alpha only. fadeTo sets it to 0 or 1, and the view's own
            // visibility is left alone.
            return view.getAlpha() != 0f;
        }

        // Calcola se la view è abilitata
        public boolean isEnabled() {
            // Any failure reading the flag at lastIndex counts as disabled.
            try {
                return enabledFlags.get(lastIndex);
            } catch (Exception e) {
                return false;
            }
        }

        // Ritorna il tag
        public String getTag() {
            return this.tag;
        }

        // Ritorna la view scelta
        public View getView() {
            return this.view;
        }

        public void setVisibleFlags(boolean val) {
            // Flags are overwritten in place, so the list length given to the constructor never
            // changes.
            for(int i = 0; i < visibleFlags.size(); i++) visibleFlags.set(i, val);
        }

        public void setEnabledFlags(boolean val) {
            for(int i = 0; i < enabledFlags.size(); i++) enabledFlags.set(i, val);
        }
        
        //region << COSTRUTTORE >>
        
        // Costruttore
        public Page(int paginaID, View v, String tag, String name, int type, int mode, ArrayList<Boolean> enabled, ArrayList<Boolean> visible, View ...children) {
            pageId = paginaID;
            view = v;
            this.mode = mode;
            this.tag = tag;
            this.name = name;
            this.type = type;
            enabledFlags = enabled;
            visibleFlags = visible;

            hasPositions = false;
            // Colleziona altre viste
            views = new ArrayList<View>();
            views.addAll(Arrays.asList(children));

            // Tipo di animazione secondo la modalità
            switch (mode) {
                case 2 : // layout
                    animType = 0; // Setta direttamente qui!
                    break;
                default :
                    animType = 1;
                    break;
            }

            // Durate e animazioni secondo la modalità
            switch (mode) {
                // Layout pages have no animations and zero durations, so they add no delay to any
                // stagger.
                case 2 : // layout
                    animType = 0;
                    enterAnim = null;
                    exitAnim = null;
                    enterDuration = 0;
                    exitDuration = 0;
                    exitOffset = 0;
                    break;
                default :
                    // Animazione di base
                    break;
            }
        }

        //endregion

        //region << METODI DI BASE
    
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
    
            Page page = (Page) o;
    
            // Equality is by pageId only.
            return pageId == page.pageId;
        }
        
        //end region
        
    }
    /** </ CLASSE > */

    //region INTERFACCE
    public interface DragListener {

        /**
         * Inizio del trascinamento
         */
        void onDragStarted(int dragId, Bundle extras);

        /**
         * Si entra in uno dei pages conosciuti
         *
         * @param dragId ID di drag
         * @param extras Bundle extra opzionale
         * @param index  Pagina evidenziata
         */
        void onPageEntered(int dragId, Bundle extras, Page index);

        /**
         * Il trascinamento ha superato lo slop
         */
        void onDragMoved(int dragId, Bundle extras);

        /**
         * Si è usciti da uno dei pages conosciuti
         *
         * @param dragId ID di drag
         * @param extras Bundle extra opzionale
         * @param index  Pagina lasciata
         */
        void onPageExited(int dragId, Bundle extras, Page index);

        /**
         * Il drag and drop è terminato
         *
         * @param dragId   ID di drag
         * @param stopDrag Se il drag ha superato lo slop oppure no
         * @param extras Bundle extra opzionale
         * @param index    Pagina corrente (o null se esterno ai pages)
         */
        void onDropped(int dragId, boolean stopDrag, Bundle extras, Page index);

    }
    
    public interface FakeViewCallback {

        /**
         * Fai qualcosa con la fake view catturata
         */
        void onFakeViewReady(View fakeView);

    }
    //endregion

    //region << METODI COSTRUTTIVI >>

    // Costruttore
    public DragDropPages(Context context, View v, DragListener l, String text1, String text2) {
        mContext = context;
        mRootView = v;
        listener = l;

        // Binding con la view
        fakeView = mRootView.findViewById(R.id.dragNdrop_fakeView);
        mBackground = mRootView.findViewById(R.id.dragNdrop_bg);
        tBackground = mRootView.findViewById(R.id.dragNdrop_txtBg);
        mTextView_1 = (TextView) mRootView.findViewById(R.id.dragNdrop_txt1);
        mTextView_2 = (TextView) mRootView.findViewById(R.id.dragNdrop_txt2);

        // Ripristina i valori
        setLabels(text1, text2);

        // Imposta i gestori
        setupClickListener();
    }

    //endregion
}
