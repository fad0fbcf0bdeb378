package com.lorvivan.roleplayerpages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classe principale delle funzioni di utility.
 */
public abstract class AppUtils {
    /* *******************************
     * UTILITY LAYOUT
     ******************************* */

    /**
     * Scrolla il contenitore (ScrollView, ListView o NestedScrollView) fino alla posizione di un'altra view.
     *
     * @param activity activity chiamante
     * @param che      view che voglio raggiungere con lo scroll
     * @param daDove   contenitore da scrollare
     */
    public static void scrollToView(Context activity, View che, View daDove) {
        int qu[] = getLocationInWindow(che);
        int doveSono[] = getLocationInWindow(daDove);
        // The margin keeps a gap above the target view.
        int margineTop = (int) activity.getResources().getDimension(R.dimen.mie_dim_spaz_var_full);

        // Each container type is tried in turn. ListView scrolls by a relative vertical amount
        // only; the others scroll to a position; any other view is left as is.
        try {
            ((ScrollView) daDove).scrollTo(qu[0] - doveSono[0], qu[1] - doveSono[1] - margineTop);
        } catch (ClassCastException exc1) {
            try {
                ((ListView) daDove).scrollBy(0, qu[1] - doveSono[1] - margineTop);
            } catch (ClassCastException exc2) {
                try {
                    ((NestedScrollView) daDove).scrollTo(qu[0] - doveSono[0], qu[1] - doveSono[1] - margineTop);
                } catch (ClassCastException exc3) {
                    // contenitore non scrollabile: nulla da fare
                }
            }
        }
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Relativizza una posizione alla view padre.
     *
     * @param view view di riferimento
     * @param pos  posizione assoluta [x,y]
     * @return posizione relativa al padre
     */
    public static int[] getRelativePosition(View view, final int[] pos) {
        // A view whose parent is not a View is measured from the window origin.
        int[] parentPos = view.getParent() instanceof View
                ? AppUtils.getLocationInWindow((View) view.getParent())
                : new int[]{0, 0};
        return new int[]{pos[0] - parentPos[0], pos[1] - parentPos[1]};
    }

    /**
     * Ottiene la posizione della view all'interno della finestra in cui si trova.
     *
     * @param view view della quale voglio conoscere la posizione
     * @return array di int[2] con [x, y]
     */
    public static int[] getLocationInWindow(View view) {
        int[] loc1 = new int[2];
        view.getLocationInWindow(loc1);
        return loc1;
    }

    /**
     * Ottiene larghezza e altezza del display.
     *
     * @param activity activity
     * @return array con w e h
     */
    public static int[] getScreenSize(Activity activity) {
        int[] md = new int[2];
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        md[0] = metrics.widthPixels;
        md[1] = metrics.heightPixels;
        return md;
    }

    /**
     * Imposta contemporaneamente larghezza e altezza di una view.
     *
     * @param view       view
     * @param larghezza  larghezza
     * @param altezza    altezza
     */
    public static void setViewSize(View view, int larghezza, int altezza) {
        // The view must already have layout params, e.g. from being added to a parent.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = altezza;
        params.width = larghezza;
        view.setLayoutParams(params);
        view.requestLayout();
    }

    /**
     * Muove una view, animata se la durata è positiva.
     *
     * @param view view
     * @param pos pos in cui andare
     * @param dura durata dell'animazione in ms
     */
    public static void moveViewTo(View view, int[] pos, int dura) {
        // pos comes in window coordinates and is turned into parent coordinates.
        pos = AppUtils.getRelativePosition(view, pos);

        if (dura > 0) {
            float viewX = view.getX();
            float viewY = view.getY();

            float[] x = new float[]{viewX, pos[0]};
            float[] y = new float[]{viewY, pos[1]};

            AnimatorSet animator = new AnimatorSet();
            ObjectAnimator movex = ObjectAnimator.ofFloat(view, "x", x).setDuration(dura);
            ObjectAnimator movey = ObjectAnimator.ofFloat(view, "y", y).setDuration(dura);

            animator.setInterpolator(new DecelerateInterpolator());
            animator.playTogether(movex, movey);
            animator.start();
        } else {
            view.setX(pos[0]);
            view.setY(pos[1]);
        }
    }

    /**
     * Mostra o nasconde un FAB azzerandone le dimensioni e l'elevazione.
     *
     * @param fab        pulsante
     * @param visibility visibilità desiderata
     */
    public static void setFabVisibility(FloatingActionButton fab, int visibility) {
        if (fab == null) {
            return;
        }
        // The cast requires the FAB to sit directly in a CoordinatorLayout. The view's own
        // visibility is never changed: hiding means 0 × 0 size, no elevation and disabled; GONE
        // and INVISIBLE both hide.
        ViewGroup.MarginLayoutParams params = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
        boolean abilitato;
        if (visibility != View.GONE && visibility != View.INVISIBLE) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            fab.setCompatElevation(fab.getContext().getResources().getDimension(R.dimen.mie_dim_fab_elevation));
            abilitato = true;
        } else {
            abilitato = false;
            params.width = 0;
            params.height = 0;
            fab.setCompatElevation(0.0F);
        }
        fab.setEnabled(abilitato);
        fab.setLayoutParams(params);
    }

    /* *******************************
     * UTILITY VIEW E CONTEXT
     ******************************* */

    /**
     * Mostra una snackbar nel coordinator dell'activity (o nel suo content se manca).
     *
     * @param activity activity chiamante
     * @param vista      view in cui mostrare la snackbar; se null si cerca il coordinator
     * @param messaggio       messaggio da notificare
     * @param bg      passato alla coda delle snackbar
     * @return la snackbar creata
     */
    public static RppSnackbar showSnackbar(Activity activity, View vista, String messaggio, int tipo, int ms, String txtAction, int drawable, View.OnClickListener actionListener, boolean bg) {
        // Lookup order: the given view, then R.id.coordinator, then the activity's content view.
        if (vista == null) {
            vista = activity.findViewById(R.id.coordinator);
        }

        if (vista == null) {
            vista = activity.findViewById(android.R.id.content);
        }

        return SnackbarQueue
                .make(vista, messaggio, tipo, ms, txtAction, drawable, actionListener, bg);
    }

    public static void showSnackbarMedium(final Activity activity, final String msg, boolean bg) {
        showSnackbar(activity, null, msg, 1, 300, null, 0, null, bg);
    }

    public static void showSnackbarShort(final Activity activity, final String msg, boolean bg) {
        showSnackbar(activity, null, msg, 1, 0, null, 0, null, bg);
    }

    public static void showSnackbarLong(final Activity activity, final String msg, boolean bg) {
        showSnackbar(activity, null, msg, 1, 700, null, 0, null, bg);
    }

    public static void showViewSnackbar(final View vista, final String msg, boolean bg) {
        SnackbarQueue.make(vista, msg, 0, 0, null, 0, null, bg);
    }

    public static void showToast(final Context context, final String messa) {
        notifyToast(context, messa, 0, false);
    }

    public static void showDialogMessage(Dialog dialog, String msg, boolean bg) {
        showDialogSnackbar(dialog, msg, 0, 0, null, 0, null, bg);
    }

    /**
     * Mostra un toast, subito o dopo 300 ms.
     *
     * @param ctx context
     * @param txt testo
     * @param tipo 1 lungo, altrimenti corto
     * @param post se ritardare la notifica
     */
    public static void notifyToast(final Context ctx, final String txt, final int tipo, boolean post) {
        // tipo 1 gives a long toast, any other value a short one.
        final int durata = tipo == 1 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;

        if (!post) {
            // Toast failures are logged, never thrown.
            try {
                Toast.makeText(ctx, txt, durata).show();
            } catch (Exception lettErr) {
                logDebug("Utils.notificaStd() catch errore nel notificare: " + txt + "  ||  errore: " + lettErr.getMessage());
            }
        } else {
            // new Handler() binds to the calling thread's Looper, so the delayed path must run on
            // a thread that has one, such as the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(ctx, txt, durata).show();
                    } catch (Exception lettErr) {
                        logDebug("Utils.notificaStd() catch errore nel notificare con delay: " + txt + "  ||  errore: " + lettErr.getMessage());
                    }
                }
            }, 300);
        }
    }

    public static void reportBug(Context ctx, int var, String txt) {
        if (ctx == null) {
            return;
        }

        // The message is the resource text followed by the number and ")".
        notifyToast(ctx, ctx.getString(R.string.please_report_bug_number) + var + ")", 1, false);
        if (!hasNonBlankText(txt)) {
            logDebug("BUG #" + var);
        } else {
            logDebug("BUG #" + var + ": " + txt);
        }
    }


    /* *******************************
     * UTILITY AZIONI DI BASE
     ******************************* */

    /**
     * Copia la lista e vi aggiunge la stringa se non già presente.
     *
     * @param lista       lista
     * @param daAggiungere string da appendere
     */
    public static ArrayList appendUnique(ArrayList lista, String daAggiungere) {
        // The input list is not changed; only the copy gets the string, and only if absent.
        ArrayList listaParlante = copyList(lista);

        if (listaParlante == null) {
            listaParlante = new ArrayList();
        }
        if (daAggiungere != null && !listaParlante.contains(daAggiungere)) {
            listaParlante.add(daAggiungere);
        }

        return listaParlante;
    }

    /**
     * Sostituisce un valore in una lista di interi.
     *
     * @param lista    lista iniziale
     * @param daCercare  valore da cercare
     * @param daSostituire valore da inserire
     * @return lista modificata, null se la lista è null
     */
    public static ArrayList replaceInt(ArrayList lista, Integer daCercare, Integer daSostituire) {
        ArrayList risultato = null;
        int lnz;
        if (lista != null) {
            lnz = lista.size();
            risultato = new ArrayList(lnz);

            for (int aaa = 0; aaa < lnz; aaa++) {
                // Entries must be non-null Integer. Every match is replaced: [1, 2, 1] with 1 → 5
                // gives [5, 2, 5].
                if (((Integer) lista.get(aaa)).equals(daCercare)) {
                    risultato.add(aaa, daSostituire);
                } else {
                    risultato.add(aaa, lista.get(aaa));
                }
            }
        }

        return risultato;
    }

    /**
     * Cerca se un int array contiene il numero voluto.
     *
     * @param arraySpiddiato array
     * @param cercoQuesto    numero cercato
     * @return boolean se ho trovato cercoQuesto
     */
    public static boolean containsInt(int[] arraySpiddiato, int cercoQuesto) {
        if (arraySpiddiato == null || arraySpiddiato.length == 0) {
            return false;
        }

        boolean tutto = false;

        final int len = arraySpiddiato.length;
        for (int i = 0; i < len; i++) {
            if (arraySpiddiato[i] == cercoQuesto) {
                tutto = true;
            }
        }

        return tutto;
    }

    /**
     * Crea nuovo intero che non è contenuto nella lista (nuovo valore di ID per esempio).
     *
     * @param existingIdsList lista esistente
     * @param isNegativi  se cercare tra i negativi o i positivi
     * @param add         se aggiungere alla lista l'intero trovato
     * @param offset      distanza di partenza
     * @return intero libero
     */
    public static int findFreeId(ArrayList existingIdsList, boolean isNegativi, boolean add, int offset) {
        int primoNonTrovato;
        int ririateratore;
        if (existingIdsList == null) {
            existingIdsList = new ArrayList();
        }

        if (isNegativi) {
            primoNonTrovato = 0;
            // The negative search starts at -1 - offset and goes down, the positive one at offset
            // and goes up. Example: ids [0, 1, 3] with offset 0 give 2; ids [-1, -2] with offset 0
            // give -3.
            ririateratore = 0 - 1 - offset;
            while (primoNonTrovato == 0) {
                // contains compares boxed values, so the list must hold Integer; Long or String
                // entries never match.
                if (!existingIdsList.contains(ririateratore)) {
                    primoNonTrovato = ririateratore;
                    break;
                }
                ririateratore--;
            }
        } else {
            primoNonTrovato = -1;
            ririateratore = 0 + offset;
            while (primoNonTrovato == -1) {
                if (!existingIdsList.contains(ririateratore)) {
                    primoNonTrovato = ririateratore;
                    break;
                }
                ririateratore++;
            }
        }

        // With add true the caller's list is changed, unless it was null, in which case the new
        // list is dropped.
        if (add && !existingIdsList.contains(primoNonTrovato)) {
            existingIdsList.add(primoNonTrovato);
        }

        return primoNonTrovato;
    }

    public static boolean isSignedMatch(Integer quel_coso, boolean aPositivo, boolean aZero)
    {
        // Positive values always match; zero only with aPositivo, negative only with aZero; null
        // never.
        return quel_coso != null && (quel_coso > 0 || quel_coso == 0 && aPositivo || quel_coso < 0 && aZero);
    }

    public static boolean isSingleDigit(Integer quel_coso) {
        // Inclusive range 0 to 9; null is false.
        return quel_coso != null && (quel_coso >= 0 && quel_coso <= 9);
    }

    /**
     * 1 and 2 select their own text; every other value returns the default one.
     */
    public static String getLabelForIndex(int which) {
        switch (which)
        {
        case 1:
            return "Ttvlgtalgc  saoipo";

        case 2:
            return "aoaaaalaohclc  oi.";

        default:
            return "n   t  r eiailz n";
        }
    }
    /* *******************************
     * UTILITY STRINGHE E ARRAY
     ******************************* */

    public static boolean containsString(String[] arraySpiddiato, String cercoQuesto) {
        if (arraySpiddiato == null || cercoQuesto == null || arraySpiddiato.length == 0) {
            return false;
        }

        boolean tutto = false;

        for (String test : arraySpiddiato) {
            // A null element in the array throws NullPointerException.
            if (test.equals(cercoQuesto)) {
                tutto = true;
            }
        }

        return tutto;
    }

    /**
     * Ottiene il valore stringa associato a colonna.
     *
     * @param data  valori di provenienza
     * @param colonna colonna di provenienza
     * @return valore associato
     */
    public static String getStringValue(ContentValues data, String colonna, String iniziale) {
        if (data == null) {
            return iniziale;
        }

        try {
            // Only a null data returns iniziale; a missing key returns null.
            return data.getAsString(colonna);
        } catch (Exception lettErr) {
            return iniziale;
        }
    }

    /**
     * Ottiene il valore int associato a colonna.
     *
     * @param data  valori di provenienza
     * @param colonna colonna di provenienza
     * @return valore associato
     */
    public static int getIntValue(ContentValues data, String colonna, int iniziale) {
        if (data == null) {
            return iniziale;
        }

        try {
            // A missing key or a non-numeric value gives null, and unboxing it throws, so iniziale
            // is returned.
            return data.getAsInteger(colonna);
        } catch (Exception lettErr) {
            return iniziale;
        }
    }

    public static boolean isTouchInside(MotionEvent ev, View v) {

        final int x = (int) ev.getRawX();
        final int y = (int) ev.getRawY();
        final int[] dope = new int[2];

        v.getLocationOnScreen(dope);
        final int t_L = dope[0];
        final int t_T = dope[1];
        final int b_R = dope[0] + v.getWidth();
        final int b_B = dope[1] + v.getHeight();

        // Edges are inclusive: a 100 px wide view at x = 0 accepts raw x from 0 to 100.
        return !(x < t_L || x > b_R) && !(y < t_T || y > b_B);
    }

    public static int getIntOrDefault(Cursor dbData, int col, int aDefault) {
        int dat = 0;
        
        // SQL NULL yields aDefault without calling getInt.
        if (!dbData.isNull(col)) {
            dat = dbData.getInt(col);
        }
        else {
            dat = aDefault;
        }

        return dat;
    }

    public static int getIntByName(Cursor data, String colonna, int aDefault) {
        return getIntOrDefault(data, data.getColumnIndex(colonna), aDefault);
    }
    
    /**
     * Ottiene un array di bytes da una stringa codificata base 64 (URL safe).
     *
     * @param dato stringa di appoggio
     * @return bytes decodificati
     */
    public static byte[] base64Decode(String dato, boolean safeUrl) {
        if (dato == null) {
            return null;
        }

        return Base64.decode(dato, Base64.URL_SAFE);
    }

    public static String base64Encode(byte[] dato, boolean safeUrl) {
        if (dato == null) {
            return null;
        }

        return Base64.encodeToString(dato, Base64.URL_SAFE);
    }

    /**
     * Unisce più array di stringhe in un unico array.
     *
     * @param array1 array da unire
     * @return array unito, vuoto in caso di errore
     */
    public static String[] concatArrays(String[]... array1) {
        try {
            int len = 0;
            for (String[] array1_ : array1) {
                // A null inner array makes the whole result an empty array, through the catch
                // below.
                len += array1_.length;
            }

            String[] array3 = new String[len];
            int index = 0;
            for (String[] array1_ : array1) {
                for (String s : array1_) {
                    array3[index++] = s;
                }
            }

            return array3;
        } catch (Exception catchErr) {
            logDebug("Utils.unisciArray() exception:" + catchErr.getMessage());
        }

        return new String[]{};
    }

    /**
     * Ottiene una copia di una lista di stringhe.
     *
     * @param array lista di partenza
     * @return list copia
     */
    public static ArrayList copyList(ArrayList array) {
        ArrayList listaParlante = new ArrayList();

        if (array != null) {
            // toArray into a String[] requires every element to be a String; any other type throws
            // ArrayStoreException.
            String[] array1 = (String[]) array.toArray(new String[0]);

            for (String array1_ : array1) {
                listaParlante.add(array1_);
            }
        }

        return listaParlante;
    }

    /**
     * Spezzetta stringa separata da virgole in una lista di interi, saltando quelli non validi.
     *
     * @param sequenza stringa da splittare
     */
    public static ArrayList parseIntList(String sequenza) {
        ArrayList risultato = new ArrayList();

        if (!hasNonBlankText(sequenza)) {
            return risultato;
        }

        String[] interi = sequenza.split(",");

        int item;
        for (String intero : interi) {
            try {
                // parseInt does not trim: "1, 2,x,3" yields [1, 3], since " 2" and "x" are
                // skipped.
                item = Integer.parseInt(intero);
                risultato.add(item);
            } catch (Exception catchErr) {
                // valore non numerico: ignorato
            }
        }

        return risultato;
    }

    /* *******************************
     * UTILITY SISTEMA
     ******************************* */

    public static int getDefaultColor(Context ctx) {
        DiceRoller diceRoller = DiceRoller.getInstance(ctx);
        // If the roll is in 0..0xFFFFFF, the result runs from 0xFFFFFFFF (roll 0) to 0xFF000000
        // (roll 0xFFFFFF): always opaque and never 0, which getOrCreatePrefColor reads as "no
        // colour".
        int roll = diceRoller.randomBelow(0x1000000) + 1;
        return roll * -1;
    }

    public static String getStringOrDefault(Context context, int which, String aDefault) {
        String dat;

        try {
            dat = context.getString(which);
        } catch (Exception rsError) {
            dat = aDefault;
        }

        return dat;
    }

    /**
     * Legge il colore del personaggio dalle preferenze; se manca ne crea uno casuale e lo salva.
     *
     * @param pg_nu numero del personaggio
     * @param ctx context
     * @param saveData_shrpfs preferenze
     * @return il colore, 0 se mancano le preferenze
     */
    public static int getOrCreatePrefColor(int pg_nu, Context ctx, SharedPreferences saveData_shrpfs) {
        int preGiaC;
        if (saveData_shrpfs == null) {
            return 0;
        }
        // One key per character, e.g. "Pg_Color_3" for pg_nu 3.
        preGiaC = saveData_shrpfs.getInt("Pg_Color_" + pg_nu, 0);

        // 0 means "not saved yet". The new colour is stored with apply(), which writes to disk
        // asynchronously.
        if (preGiaC == 0) {
            preGiaC = AppUtils.getDefaultColor(ctx);

            SharedPreferences.Editor editorP = saveData_shrpfs.edit();
            editorP.putInt("Pg_Color_" + pg_nu, preGiaC);
            editorP.apply();
        }

        return preGiaC;
    }

    /**
     * Aggiunge il separatore di riga in coda.
     *
     * @param stringa stringa di partenza
     * @return stringa con a capo finale
     */
    public static String appendNewline(String stringa) {
        stringa = stringa.concat(System.getProperty("line.separator"));
        return stringa;
    }

    /* *******************************
     * UTILITY GRAFICA
     ******************************* */

    public static int animateExit(Context ctx, View view, int duration) {
        // The reveal closes towards the measured centre of the view.
        return AppUtils.animateRevealOut(ctx, view, (view.getMeasuredWidth() / 2), (view.getMeasuredHeight() / 2), duration, R.anim.exit_slide_rotate_to_bottom);
    }

    /**
     * Rivela una view con un reveal circolare dal centro, dopo averla resa misurabile se era GONE.
     *
     * @param ctx     context
     * @param view  view da rivelare
     * @param durata  ritardo iniziale del reveal
     * @param targetResId  risorsa animazione
     * @return durata complessiva stimata
     */
    public static int animateRevealIn(final Context ctx, final View view,
                        final int durata, final int targetResId) {
        // se la view viene staccata prima del reveal, il reveal non parte
        final ArrayList<Boolean> detached = new ArrayList<>(1);
        detached.add(0, false);

        final View.OnAttachStateChangeListener ascoltoStacco =
                new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                    }
                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        detached.add(0, true);
                    }
                };
        view.addOnAttachStateChangeListener(ascoltoStacco);

        int delay = 0;
        // A GONE view is not measured; as INVISIBLE it takes part in layout, and the reveal waits
        // 200 ms before reading its measured size.
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.INVISIBLE);
            delay = 200;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                view.removeOnAttachStateChangeListener(ascoltoStacco);
                // The flag turns true once the view is detached; the posted reveal is then
                // skipped, since starting a reveal on a detached view throws.
                if (!detached.get(0)) {
                    AppUtils.animateCircularReveal(ctx, view, view.getMeasuredWidth() / 2, view.getMeasuredHeight() / 2, durata, targetResId);
                }
            }
        }, delay);

        // The returned time is the 200 ms wait (only for a GONE view), plus durata when positive,
        // plus the reveal's own length, read from a separate animator that is never started.
        return (delay + (int) revealLength(createCircularReveal(view, 0, 0, 0f, 0f, durata)));
    }

    /**
     * Nasconde una view con un reveal circolare inverso, poi la mette GONE.
     *
     * @param ctx       context
     * @param view view da nascondere
     * @param durata    ritardo iniziale
     * @param targetResId   risorsa animazione
     * @return durata dell'animazione
     */
    public static int animateRevealOut(Context ctx, View view, int centroX, int centroY, int durata, int targetResId) {
        final ArrayList<Boolean> detached = new ArrayList<>(1);
        detached.add(0, false);

        final View.OnAttachStateChangeListener ascoltoStacco =
                new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                    }
                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        detached.add(0, true);
                    }
                };
        view.addOnAttachStateChangeListener(ascoltoStacco);

        // The radius shrinks to 0 from max(w, h) / 1.6, e.g. from 300 px for a 320 × 480 view.
        // When it ends the view becomes GONE.
        Animator reveal = createCircularReveal(view, centroX, centroY, Math.max(view.getWidth(), view.getHeight()) / 1.6f, 0f, durata);
        reveal.addListener(new AnimatorListenerAdapter() {

            @Override

            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                view.removeOnAttachStateChangeListener(ascoltoStacco);
                view.setVisibility(View.GONE);
            }
        });
        reveal.start();

        return (int) revealLength(reveal);
    }

    /**
     * Crea un reveal circolare; se la durata è positiva lo precede con un'attesa di quella durata.
     *
     * @param vista      view da animare
     * @param durata      attesa iniziale
     * @return animatore
     */
    public static Animator createCircularReveal(View vista, int centroX, int centroY, float startRadius, float endRadius, int durata) {
        Animator reveal;

        reveal = ViewAnimationUtils.createCircularReveal(vista, centroX, centroY, startRadius, endRadius);
        if (durata > 0) {
            // This animator keeps the start radius for durata ms, so the set first holds the
            // starting clip and then runs the real reveal. Total length is durata plus the
            // reveal's length, e.g. 200 + 300 = 500 ms.
            Animator hold = ViewAnimationUtils.createCircularReveal(vista, centroX, centroY, startRadius, startRadius);
            hold.setDuration(durata);
            AnimatorSet sequence = new AnimatorSet();
            sequence.playSequentially(hold, reveal);

            return sequence;
        }

        return reveal;
    }

    /** Length of an animator made by createCircularReveal: a set lasts its hold plus its reveal. */
    private static long revealLength(Animator animator) {
        if (!(animator instanceof AnimatorSet)) {
            return animator.getDuration();
        }
        long length = 0;
        for (Animator child : ((AnimatorSet) animator).getChildAnimations()) {
            length += child.getDuration();
        }
        return length;
    }

    /**
     * Rende visibile una view con un reveal circolare.
     *
     * @param ctx       context
     * @param vista   view
     * @param durata    attesa iniziale
     * @return durata dell'animazione
     */
    public static int animateCircularReveal(Context ctx, final View vista, int centroX, int centroY, int durata, int container) {
        final ArrayList<Boolean> detached = new ArrayList<>(1);
        detached.add(0, false);

        final View.OnAttachStateChangeListener ascoltoStacco =
                new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                    }
                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        detached.add(0, true);
                    }
                };
        vista.addOnAttachStateChangeListener(ascoltoStacco);

        if (vista.getVisibility() == View.GONE) {
            vista.setVisibility(View.INVISIBLE);
            durata += 200;
        }

        // The radius grows from 0 to max(w, h) / 1.6, e.g. 300 px for a 320 × 480 view. A view
        // that was GONE gets 200 ms more of initial hold.
        Animator circle = createCircularReveal(vista, centroX, centroY, 0f, Math.max(vista.getWidth(), vista.getHeight()) / 1.6f, durata);
        circle.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                vista.removeOnAttachStateChangeListener(ascoltoStacco);
            }
        });
        // The view turns VISIBLE before start; the clip, which begins at radius 0, keeps it
        // covered until the reveal opens.
        vista.setVisibility(View.VISIBLE);
        circle.start();

        return (int) revealLength(circle);
    }


    /* *******************************
     * UTILITY NUMERI
     ******************************* */

    /**
     * Converte una stringa in double secondo la lingua corrente.
     *
     * @param valore valore di ritorno se il parsing fallisce
     * @param stringaSeren  stringa da parsare
     * @return valore letto
     */
    public static double parseLocaleDouble(double valore, String stringaSeren) {
        try {
            NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
            // Spaces and line breaks are removed first, so "1 234,5" parses as 1234.5 in an
            // Italian locale. NumberFormat.parse reads the longest valid prefix, so "12abc" gives
            // 12; a null string keeps valore.
            String okString = AppUtils.sanitizeText(stringaSeren, true, true);
            Number number = format.parse(okString);
            valore = number.doubleValue();
        } catch (Exception contError) {
            // resta il valore iniziale
        }

        return valore;
    }

    public static double parseDoubleSafe(double iniziale, String toParse) {
        double recovery = iniziale;

        try {
            String okString = AppUtils.sanitizeText(toParse, true, true);
            // Double.parseDouble ignores the locale: "1,5" fails and returns iniziale, while "1.5"
            // gives 1.5.
            recovery = Double.parseDouble(okString);
        } catch (Exception e) {
            // resta il valore iniziale
        }

        return recovery;
    }

    /**
     * Verifica che il testo sia un intero, non negativo salvo negativeAllowed.
     *
     * @param text testo da verificare
     * @return se è un intero valido
     */
    public static boolean isValidInt(String text, boolean negativeAllowed) {
        int test;
        boolean is = false;

        String dB0 = AppUtils.sanitizeText(text, true, true);
        try {
            // Spaces are stripped, so "4 2" counts as 42. Values outside the int range fail, and
            // "-3" passes only with negativeAllowed.
            test = Integer.parseInt(dB0);
            is = test >= 0 || negativeAllowed;
        } catch (Exception ce) {
            // non è un intero
        }

        return is;
    }

    public static int parseIntFromObject(int defaultValue, Object stringPossible) {
        try {
            String dB0 = AppUtils.sanitizeText(stringPossible.toString(), true, true);
            int controllo = Integer.parseInt(dB0);
            defaultValue = controllo;
        } catch (Exception catchErr) {
            // resta il valore iniziale
        }

        return defaultValue;
    }

    public static int parseIntOr(int nie, String toParse) {
        String dB0 = AppUtils.sanitizeText(toParse, true, true);
        int quinto;

        try {
            // A null string also ends in NumberFormatException, so nie is returned.
            quinto = Integer.parseInt(dB0);
            nie = quinto;
        } catch (NumberFormatException ex) {
            // resta il valore iniziale
        }

        return nie;
    }

    /**
     * Legge le ore da una stringa "hh:mm".
     *
     * @param datoGrezzo stringa "hh:mm"
     * @return ore
     */
    public static int parseHours(int nie, String datoGrezzo) {
        try {
            // "7:30" gives 7; text without a colon is parsed whole.
            int tarina = parseIntOr(nie, datoGrezzo.split(":")[0]);
            nie = tarina;
        } catch (Exception e) {
            // resta il valore iniziale
        }

        return nie;
    }

    /**
     * Legge i minuti da una stringa "hh:mm".
     *
     * @param datoGrezzo stringa "hh:mm"
     * @return minuti
     */
    public static int parseMinutes(int nie, String datoGrezzo) {
        try {
            // Text without a colon has no second part; the exception leaves nie.
            int tarina = parseIntOr(nie, datoGrezzo.split(":")[1]);
            nie = tarina;
        } catch (Exception culplano) {
            // resta il valore iniziale
        }

        return nie;
    }

    public static String formatDecimal(double valore, int decimali) {
        // Uses the default locale: 1.5 with 2 decimals is "1,50" in Italian and "1.50" in English.
        return String.format("%." + decimali + "f", Double.valueOf(valore));
    }

    /* *******************************
     * UTILITY TEMPI
     ******************************* */

    /**
     * Formatta timestamp in stringa.
     *
     * @param data      millisecondi
     * @param accurate  con o senza ore
     * @return data o data/ora
     */
    public static String formatDate(long data, boolean accurate) {
        String customDate;

        try {
            if (accurate) {
                customDate = DateFormat.getDateTimeInstance().format(new Date(data));
            } else {
                customDate = DateFormat.getDateInstance().format(new Date(data));
            }
        } catch (Exception ex) {
            customDate = "--";
        }

        return customDate;
    }

    /**
     * Formatta un timestamp: solo l'ora se cade nello stesso giorno del riferimento, altrimenti data e ora.
     */
    public static String formatDateTime(long dataPost, long fronteDiOggi) {
        String customDate;
        String logRealDate;
        String savRealDate;
        Date logThisDate;
        Date savThisDate;

        try {
            savThisDate = new Date(dataPost);
            savRealDate = DateFormat.getDateInstance().format(savThisDate);

            // A negative reference always shows date and time. Otherwise only the time is shown
            // when both fall on the same day, compared as formatted dates in the default locale
            // and time zone.
            if (fronteDiOggi > -1) {
                logThisDate = new Date(fronteDiOggi);
                logRealDate = DateFormat.getDateInstance().format(logThisDate);

                if (savRealDate.equals(logRealDate)) {
                    customDate = DateFormat.getTimeInstance(DateFormat.SHORT).format(savThisDate);
                } else {
                    customDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(savThisDate);
                }
            } else {
                customDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(savThisDate);
            }
        } catch (Exception ex) {
            customDate = "--";
        }

        return customDate;
    }

    public static String formatFileName(long datoMilli, boolean conOre, boolean conEstens) {
        SimpleDateFormat dolasai;
        Date cacciato;
        String fataleMalefactor = "--";

        try {
            if (!conOre) {
                dolasai = new SimpleDateFormat("yyyy.MM.dd");
                cacciato = new Date(datoMilli);
            } else {
                dolasai = new SimpleDateFormat("yyyy.MM.dd_HH.mm");
                cacciato = new Date(datoMilli);
            }

            fataleMalefactor = dolasai.format(cacciato);
        } catch (Exception ce) {
            // resta "--"
        }

        // The extension is added even after a failure, giving "--.rpp".
        if (conEstens) {
            fataleMalefactor = fataleMalefactor + ".rpp";
        }

        return fataleMalefactor;
    }

    /* *******************************
     * UTILITY CURSORE
     ******************************* */

    /**
     * Crea lista con tutti gli interi di una colonna specificata.
     *
     * @param dati   cursore da parsare
     * @param colStr indice colonna
     * @param chiudi se chiudere il cursore alla fine
     */
    public static ArrayList cursorIntColumnToList(Cursor dati, int colStr, boolean chiudi) {
        int coda;
        ArrayList lista;

        // A null or empty cursor returns null and stays open even when chiudi is true.
        if (dati != null && dati.moveToFirst()) {
            lista = new ArrayList(dati.getCount());

            for (int aaa = 0; aaa < dati.getCount(); aaa++) {
                coda = dati.getInt(colStr);

                lista.add(coda);
                dati.moveToNext();
            }

            if (chiudi) {
                dati.close();
            }

            return lista;
        } else {
            return null;
        }
    }

    /**
     * Copia la riga corrente del cursore in ContentValues, mantenendo il tipo più stretto possibile.
     *
     * @param dati cursore posizionato sulla riga
     * @return valori della riga
     */
    public static ContentValues cursorToContentValues(Cursor dati) {
        ContentValues risultato = new ContentValues();

        int varCaricoEstratto_int;
        long varCaricoEstratto_long;
        float varCaricoEstratto_float;
        double varCaricoEstratto_double;

        // The cursor must already be on a row; only that row is copied.
        for (int i = 0; i < dati.getColumnCount(); i++) {
            int valCorrente = dati.getType(i);
            switch (valCorrente) {
                case Cursor.FIELD_TYPE_INTEGER:
                    varCaricoEstratto_int = dati.getInt(i);
                    varCaricoEstratto_long = dati.getLong(i);

                    // Integers that fit in 32 bits are stored as Integer, others as Long; e.g. 42
                    // stays Integer, 3000000000 becomes Long.
                    if (varCaricoEstratto_int == varCaricoEstratto_long) {
                        risultato.put(dati.getColumnName(i), varCaricoEstratto_int);
                    } else {
                        risultato.put(dati.getColumnName(i), varCaricoEstratto_long);
                    }
                    break;

                case Cursor.FIELD_TYPE_FLOAT:
                    varCaricoEstratto_float = dati.getFloat(i);
                    varCaricoEstratto_double = dati.getDouble(i);
                    // Stored as Float only when the float reading equals the double one: 0.5 stays
                    // Float, while 0.1 is kept as Double because its float form differs.
                    if (varCaricoEstratto_float == varCaricoEstratto_double) {
                        risultato.put(dati.getColumnName(i), varCaricoEstratto_float);
                    } else {
                        risultato.put(dati.getColumnName(i), varCaricoEstratto_double);
                    }
                    break;

                case Cursor.FIELD_TYPE_BLOB:
                    risultato.put(dati.getColumnName(i), dati.getBlob(i));
                    break;

                default:
                    // Strings and SQL NULL land here; a NULL column is stored as a null String
                    // under its name.
                    risultato.put(dati.getColumnName(i), dati.getString(i));
            }
        }

        return risultato;
    }

    public static Bundle cursorToBundle(Cursor dati) {
        Bundle risultato = new Bundle(dati.getColumnCount());

        int tipicizzatoIntero;
        for (int i = 0; i < dati.getColumnCount(); i++) {
            tipicizzatoIntero = dati.getType(i);

            // Only integer, float and string columns are copied; null and blob columns are left
            // out of the Bundle.
            switch (tipicizzatoIntero) {
                case Cursor.FIELD_TYPE_INTEGER:
                    risultato.putInt(dati.getColumnName(i), dati.getInt(i));
                    break;

                case Cursor.FIELD_TYPE_FLOAT:
                    risultato.putFloat(dati.getColumnName(i), dati.getFloat(i));
                    break;

                case Cursor.FIELD_TYPE_STRING:
                    risultato.putString(dati.getColumnName(i), dati.getString(i));
                    break;

                default:
                    // null e blob non vengono copiati
            }
        }

        return risultato;
    }

    /**
     * Unisce con virgole i valori di una colonna.
     *
     * @param colStr indice colonna
     * @param chiudi se chiudere il cursore alla fine
     * @return valori uniti, null se il cursore è vuoto
     */
    public static String cursorStringColumnJoin(Cursor dati, int colStr, boolean chiudi) {
        String lameColoso = "";

        if (dati != null && dati.moveToFirst()) {
            for (int aaa = 0; aaa < dati.getCount(); aaa++) {
                // Blank or null values are skipped by the join, e.g. rows "a", null, "b" give
                // "a,b"; commas inside values are not escaped.
                lameColoso = AppUtils.joinWithComma(lameColoso, dati.getString(colStr));
                dati.moveToNext();
            }

            if (chiudi) {
                dati.close();
            }

            return lameColoso;
        } else {
            return null;
        }
    }

    /**
     * Unisce con virgole i valori di una colonna indicata per nome.
     *
     * @param colStr nome colonna
     * @param chiudi se chiudere il cursore alla fine
     * @return valori uniti, null se il cursore è vuoto
     */
    public static String cursorColumnJoin(Cursor dati, String colStr, boolean chiudi) {
        if (dati != null && dati.moveToFirst()) {
            // The column is looked up by name; cursorStringColumnJoin then moves to the first row
            // again.
            int drenge = dati.getColumnIndex(colStr);
            return cursorStringColumnJoin(dati, drenge, chiudi);
        }

        return null;
    }

    /**
     * Unisce con virgole una lista di interi.
     *
     * @param colStr lista di interi
     * @return interi uniti, null se la lista è null
     */
    public static String joinIntList(ArrayList colStr) {
        if (colStr == null) {
            return null;
        }

        String aferendo = "";
        for(Object iglio: colStr) {
            // A null entry is written as "null"; an entry that is not an Integer throws
            // ClassCastException.
            aferendo = AppUtils.joinWithComma(aferendo, "" + (Integer)iglio);
        }

        return aferendo;
    }

    /**
     * Unisce con virgole una lista di stringhe, opzionalmente tra apici.
     *
     * @param colStr lista di stringhe
     * @return stringhe unite, null se la lista è null
     */
    public static String joinStringList(ArrayList colStr, boolean virgolette_disgusto) {
        if (colStr == null) {
            return null;
        }

        String daNow;
        String aferendo = "";

        for(Object filio: colStr) {
            // With quoting, a null entry becomes 'null' and an empty one '', and quotes inside
            // values are not doubled; without quoting, blank entries are dropped.
            daNow = (String)filio;
            if (virgolette_disgusto) {
                daNow = "'" + daNow + "'";
            }

            aferendo = AppUtils.joinWithComma(aferendo, daNow);
        }

        return aferendo;
    }

    public static String joinInts(String separatore, int... valori) {
        if (valori == null) {
            return null;
        }
        String risultato = "";
        for (int valore : valori) {
            risultato = joinNonEmpty(risultato, "" + valore, separatore);
        }
        return risultato;
    }

    public static String joinIntsWithComma(int... valori) {
        return joinInts(",", valori);
    }

    public static String joinStrings(String... valori) {
        if (valori == null) {
            return null;
        }
        String risultato = "";
        for (String valore : valori) {
            risultato = joinWithComma(risultato, valore);
        }
        return risultato;
    }


    /**
     * Riempie il cursore con gli oggetti del JSONArray. Se groupColumn è indicata, ogni volta che il
     * suo valore cambia viene inserita prima una riga di gruppo con id negativo.
     *
     * @param citato  cursore da riempire
     * @param pronto array di oggetti JSON
     * @param groupColumn colonna di raggruppamento, o null
     */
    public static void fillCursorFromJson(MatrixCursor citato, JSONArray pronto, String groupColumn) {
        if (citato == null || pronto == null) {
            return;
        }
        String[] costonte = citato.getColumnNames();
        int dimensione = costonte.length;

        // An empty array, or a first entry that is not an object, leaves the cursor untouched.
        JSONObject elemento = getJsonObjectAt(pronto, 0);
        if (elemento == null) {
            return;
        }

        // Header rows take _id -1, -2, -3 and so on, in the order groups appear, which keeps them
        // apart from any non-negative _id of the element rows.
        int agennorech = -1;
        // The starting value stands for "no group yet". A header row is added whenever
        // groupColumn's value differs from the last header, so the array must be ordered by that
        // column to get one header per group. A first value equal to this text gets no header.
        String reconcile = "nonono84nonono";
        int indice = 0;
        boolean valido = true;

        do {
            String[] fthis = new String[dimensione];

            for (int aaa = 0; aaa < dimensione; aaa++) {
                String colonna = costonte[aaa];
                boolean fandante = colonna.equals("recycler_tipo_gruppo_o_figlio");

                if (fandante && groupColumn != null) {
                    String campo;
                    try {
                        campo = elemento.getString(groupColumn);
                    } catch (Exception cattivoJson) {
                        // A missing or unreadable group field reuses the current group, so the
                        // element stays under the previous header and no new header is added.
                        campo = reconcile;
                    }
                    if (!campo.equals(reconcile)) {
                        String[] rigaGruppo = new String[dimensione];
                        for (int ccc = 0; ccc < dimensione; ccc++) {
                            String colonnaGruppo = costonte[ccc];
                            if (colonnaGruppo.equals("recycler_tipo_gruppo_o_figlio")) {
                                // Header rows carry "1" in this column and element rows "0" below;
                                // that is the only column where the two kinds always differ.
                                rigaGruppo[ccc] = "1";
                            } else if (colonnaGruppo.equals(groupColumn)) {
                                rigaGruppo[ccc] = "" + campo;
                            } else if (colonnaGruppo.equals("_id")) {
                                rigaGruppo[ccc] = "" + agennorech;
                            } else {
                                rigaGruppo[ccc] = "";
                            }
                        }

                        citato.addRow(rigaGruppo);
                        agennorech--;
                        reconcile = campo;
                    }
                }

                if (fandante) {
                    fthis[aaa] = "0";
                } else {
                    try {
                        fthis[aaa] = elemento.getString(colonna);
                    } catch (Exception cattivoJson) {
                        // Fields missing from the element become empty strings, never nulls.
                        fthis[aaa] = "";
                    }
                }
            }

            citato.addRow(fthis);

            indice++;
            try {
                elemento = getJsonObjectAt(pronto, indice);
            } catch (Exception cattivoJson) {
                valido = false;
                continue;
            }
            // Filling stops at the first index that is out of range or not an object; later
            // entries are never read.
            if (elemento == null) {
                valido = false;
            }
        } while (valido);
    }

    public static JSONObject getJsonObjectAt(JSONArray pronto, int quale) {
        try {
            return pronto.getJSONObject(quale);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copia la riga corrente di un cursore in un MatrixCursor.
     *
     * @param vechio cursore da riempire
     * @param nuovo cursore da cui copiare
     * @param oveQui valore per le colonne in più del cursore di destinazione
     * @param nullMeno nome della colonna il cui valore va sostituito
     * @param dati valore sostitutivo
     */
    public static void copyRowWithReplacement(MatrixCursor vechio, Cursor nuovo, String oveQui, String nullMeno, String dati) {
        String strPalla;
        int icole = nuovo.getColumnCount();
        int icona = vechio.getColumnCount();
        String nruort;
        int aaa;

        // The destination must have at least as many columns as the source. Extra trailing columns
        // get oveQui; if that is null, no row is added and only a log line is written.
        if (icona < icole) {
            nruort = "Utils.travasaRigaCursore() trova CURSORE TROPPO PICCOLO (destinazione " + icona + " < cursore " + icole + ")";
        } else if (icona > icole && oveQui == null) {
            nruort = "Utils.travasaRigaCursore() trova COLONNA AGGIUNTIVA NULL";
        } else {
            String[] tget = new String[icona];
            for (aaa = 0; aaa < icona; aaa++) {
                if (aaa < icole) {
                    strPalla = nuovo.getColumnName(aaa);
                    // Values are copied by position, except the one column named nullMeno, which
                    // gets dati.
                    if (nullMeno != null && nullMeno.equals(strPalla)) {
                        tget[aaa] = dati;
                    } else {
                        tget[aaa] = nuovo.getString(aaa);
                    }
                } else {
                    tget[aaa] = oveQui;
                }
            }

            vechio.addRow(tget);

            return;
        }

        logDebug(nruort);
    }

    public static void copyRow(MatrixCursor vechio, Cursor nuovo) {
        copyRowWithReplacement(vechio, nuovo, null, null, null);
    }

    public static void copyRowReplacing(MatrixCursor vechio, Cursor nuovo, String oveQui) {
        copyRowWithReplacement(vechio, nuovo, oveQui, null, null);
    }

    public static void copyRowReplacingTwo(MatrixCursor vechio, Cursor nuovo, String oveQui, String dati) {
        // Here oveQui is the name of the column to replace, not the filler for extra columns.
        copyRowWithReplacement(vechio, nuovo, null, oveQui, dati);
    }

    /**
     * Crea un cursore con le righe in ordine inverso.
     *
     * @param dati cursore da leggere
     * @param chiudi se chiudere il cursore originale
     * @return cursore invertito, o l'originale se vuoto
     */
    public static Cursor reverseCursor(Cursor dati, boolean chiudi) {
        boolean raffer;
        MatrixCursor rovescio = new MatrixCursor(dati.getColumnNames());

        // Rows are copied from last to first. An empty cursor is returned as is and stays open
        // even with chiudi.
        raffer = dati.moveToLast();
        if (raffer) {
            for (int aaa = 0; aaa < dati.getCount(); aaa++) {
                copyRow(rovescio, dati);
                dati.moveToPrevious();
            }

            if (chiudi) {
                dati.close();
            }

            return rovescio;
        } else {
            return dati;
        }
    }

    /**
     * Apre il chooser di condivisione per un testo.
     *
     * @param ctx      context
     * @param soggetto   oggetto del messaggio
     * @param derrata testo da condividere
     */
    public static void shareText(Context ctx, String soggetto, String derrata) {
        final String scelta = ctx.getString(R.string.share_with);

        Intent intention = new Intent();
        intention.setAction(Intent.ACTION_SEND);

        // A null text or subject is left out of the intent.
        if (derrata != null) {
            intention.putExtra(Intent.EXTRA_TEXT, derrata);
        }
        if (soggetto != null) {
            intention.putExtra(Intent.EXTRA_SUBJECT, soggetto);
        }
        intention.setType("text/plain");
        ctx.startActivity(Intent.createChooser(intention, scelta));
    }

    public static String escapeQuotes(String cuki) {
        String clerostre = "";
        // Blank input, including only spaces, gives "". Otherwise each ' becomes '', as SQL string
        // literals require: "l'uomo" becomes "l''uomo".
        if (AppUtils.hasNonBlankText(cuki)) {
            // Replace single quotes (') with two single quotes ('') to escape them
            clerostre = cuki.replace("'", "''");
        }

        return clerostre;
    }

    public static String getEscapedText(EditText viciato) {
        String isvaluoso;

        if (viciato != null) {
            isvaluoso = AppUtils.escapeQuotes(viciato.getText().toString());
        } else {
            isvaluoso = "";
        }

        return isvaluoso;
    }

    public static String escapeSqlOrEmpty(CharSequence handle) {
        if (AppUtils.hasText(handle)) {
            return AppUtils.escapeQuotes(handle.toString());
        } else {
            return "";
        }
    }

    public static String joinOr(String first, String second) {
        return joinNonEmpty(first, second, " OR ");
    }

    public static String joinAnd(String first, String second) {
        return joinNonEmpty(first, second, " AND ");
    }

    public static String joinUnion(String first, String second) {
        return joinNonEmpty(first, second, " UNION ");
    }

    public static String joinWithComma(String first, String second) {
        return joinNonEmpty(first, second, ",");
    }

    public static String joinNonEmpty(String first, String second, String separator) {
        // If the first part is blank the second is returned as is, even when blank or null: ("",
        // "x") gives "x", ("a", " ") gives "a", ("a", "b") with " AND " gives "a AND b".
        if (!AppUtils.hasNonBlankText(first)) {
            return second;
        }
        if (!AppUtils.hasNonBlankText(second)) {
            return first;
        }
        return first + separator + second;
    }

    public static String removeAccentsOrEmpty(CharSequence qu) {
        if (!AppUtils.hasText(qu)) {
            return "";
        }
        return AppUtils.removeAccents(qu.toString());
    }

    public static String removeAccents(String qu) {
        if (!AppUtils.hasNonBlankText(qu)) {
            return "";
        }
        return AppUtils.removeAccentsChars(qu, false);
    }

    /**
     * Sostituisce le lettere accentate con quelle semplici.
     *
     * @param qu stringa da ripulire
     * @param chPure se rimuovere anche ogni altro carattere non ASCII
     * @return stringa senza accenti
     */
    public static String removeAccentsChars(String qu, boolean chPure) {
        if (!AppUtils.hasNonBlankText(qu)) {
            return "";
        }

        String clerostre = qu;

        String source = "ÀÁÂÃÄÅÆÇÈÉÊËÌÍÎÏÐÑÒÓÔÕÖØŒÙÚÛÜÝÞßàáâãäåæçèéêëìíîïðñòóôõöøœùúûüýþÿ";
        String target = "AAAAAAECEEEEIIIIDNOOOOO0OUUUUYPsaaaaaaeceeeeiiiiOnooooo0ouuuuypy";

        // Each character of source maps to the one at the same index in target, so both strings
        // must keep the same length (64 each).
        for (int i = 0; i < source.length(); i++) {
            clerostre = clerostre.replace(source.charAt(i), target.charAt(i));
        }

        if (chPure) {
            // NFD splits the remaining letters from their combining marks; the next step drops
            // those marks and any other non-ASCII character.
            clerostre = Normalizer.normalize(clerostre, Normalizer.Form.NFD);
            clerostre = clerostre.replaceAll("[^\\p{ASCII}]", "");
        }

        return clerostre;
    }

    /**
     * Unisce con " | " le stringhe non vuote, saltando quelle uguali a meno di spazi e maiuscole.
     */
    public static String joinUniqueTerms(String... cc) {
        ArrayList lista = new ArrayList();
        String clerostre = "";

        String colia;

        for(String cd: cc) {
            
            if (AppUtils.hasNonBlankText(cd)) {
                // Duplicates are found ignoring spaces and case, and the first spelling is kept:
                // "Rosso", " rosso", "Blu" give "Rosso | Blu".
                colia = cd.replace(" ", "").toLowerCase();

                if (!lista.contains(colia)) {
                    clerostre = joinNonEmpty(clerostre, cd, " | ");
                }
                lista.add(colia);
            }
        }

        return clerostre;
    }

    public static String sanitizeText(String testo, boolean senzaSpazi, boolean senzaACapo) {
        if (testo == null) {
            return null;
        }
        if (senzaACapo) {
            // On Android the line separator is "\n", so carriage returns and tabs are kept.
            testo = testo.replace(System.getProperty("line.separator"), "");
        }
        return senzaSpazi ? testo.replace(" ", "") : testo;
    }

    public static boolean hasText(CharSequence testo) {
        if (testo == null) {
            return false;
        }
        return hasNonBlankText(testo.toString());
    }

    /**
     * Vero se la stringa contiene qualcosa oltre a spazi e a capo.
     */
    public static boolean hasNonBlankText(String testo) {
        if (testo == null) {
            return false;
        }
        // Only spaces and the line separator count as blank: " \n " is blank, a tab is not.
        return !testo.replace(System.getProperty("line.separator"), "").replace(" ", "").equals("");
    }

    /* *******************************
     * UTILITY OGGETTI (es. widget e view)
     ******************************* */

    public static void showKeyboardDelayed(final Context ctx, final View view, int delay) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    requestFocusOn(view);
                    InputMethodManager keyboard = (InputMethodManager)
                            ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Any failure is logged, not thrown.
                    keyboard.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                } catch (Exception e) {
                    logDebug(e.getMessage());
                }
            }
        }, delay);
    }

    public static void requestFocusOn(View view) {
        view.requestFocus();
    }

    public static void showKeyboard(Context ctx, final View view) {
        showKeyboardDelayed(ctx, view, 100);
    }

    /**
     * Listener che mostra le view quando spuntato e le nasconde (INVISIBLE o GONE) altrimenti.
     */
    public static CompoundButton.OnCheckedChangeListener createVisibilityToggleListener(boolean usaInvisibili, final CompoundButton.OnCheckedChangeListener coda, final View... visibili) {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked)
                {
                    for (View eleggendo : visibili) {
                        // usaInvisibili picks INVISIBLE (space kept) or GONE (space freed).
                        eleggendo.setVisibility(usaInvisibili ? View.INVISIBLE : View.GONE);
                    }
                } else {
                    for (View eleggendo : visibili) {
                        eleggendo.setVisibility(View.VISIBLE);
                    }
                }

                // The chained listener runs after the visibility change.
                if (coda != null) {
                    coda.onCheckedChanged(buttonView, isChecked);
                }
            }
        };
    }

    /**
     * Ottiene l'id della risorsa indicata da un attributo del tema.
     *
     * @param em  context
     * @param attr attributo
     * @param byDefault risorsa di ripiego
     * @return id della risorsa
     */
    public static int getAttrResourceId(Context em, int attr,
            int byDefault) {
        return getResourceIdFromAttrs(em, new int[]{attr}, 0, byDefault);
    }

    /**
     * Ottiene l'id della risorsa indicata da uno degli attributi del tema.
     *
     * @param em  context
     * @param attrsCategoria attributi
     * @param index indice dell'attributo desiderato
     * @param byDefault risorsa di ripiego
     * @return id della risorsa
     */
    public static int getResourceIdFromAttrs(Context em, int[] attrsCategoria, int index, int byDefault) {
        try {
            TypedArray stylate = em.obtainStyledAttributes(attrsCategoria);
            // The TypedArray is recycled before returning; any failure returns byDefault.
            int risultato = stylate.getResourceId(index, byDefault);
            stylate.recycle();
            return risultato;
        } catch (Exception cobro) {
            return byDefault;
        }
    }

    public static void setIconAttr(Context ctx, ImageView qual, int attr) {
        try {
            // Falls back to ic_cancel_black_48 when the theme lacks the attribute; on error only a
            // log line is written and the image stays as it was.
            int cannonea = AppUtils.getAttrResourceId(ctx, attr, R.drawable.ic_cancel_black_48);
            qual.setImageDrawable(ContextCompat.getDrawable(ctx, cannonea));
        } catch (Exception ise) {
            AppUtils.logDebug("Utils.setDrawableAttr() FALLITO:  attr " + attr + "  | view " + qual + "  | context " + ctx);
        }
    }

    public static void tintImage(Activity activity, int color, ImageView image) {
        if (image == null) {
            return;
        }
        image.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    /**
     * Colora le icone del menu e l'icona di navigazione della toolbar.
     *
     * @param activity activity
     * @param menu menu
     * @param blackOnLight se usare il nero quando il tema non è scuro
     */
    public static void tintMenuIcons(Activity activity, Menu menu, boolean blackOnLight) {
        // applyDarkTheme can switch the night mode as a side effect, so tinting icons may also
        // change the theme. Black is used only with a light theme and blackOnLight true.
        int iconTint = ContextCompat.getColor(activity, (!applyDarkTheme(activity) && blackOnLight) ? R.color.miocol_nero : R.color.miocol_chiarissimo_grigio);

        for (int indice = 0; indice < menu.size(); indice++) {
            final MenuItem item = menu.getItem(indice);
            final Drawable drawable = item.getIcon();

            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(iconTint, PorterDuff.Mode.SRC_IN));
                item.setIcon(drawable);
            }
        }

        Toolbar actionBar;
        Drawable iconaGuscia;
        actionBar = activity.findViewById(R.id.toolbar);
        if (actionBar == null) {
            return;
        }
        iconaGuscia = actionBar.getNavigationIcon();
        if (iconaGuscia == null) {
            return;
        }
        iconaGuscia.setColorFilter(new PorterDuffColorFilter(iconTint, PorterDuff.Mode.SRC_IN));
        actionBar.setNavigationIcon(iconaGuscia);
    }

    public static void scrollAndNotify(Activity ctx, View ver, int durata, String msg, View daDove, boolean perCalo, int tipoSnack) {
        if (ver == null) {
            return;
        }
        if (daDove != null) {
            scrollToView(ctx, ver, daDove);
        }

        // durata is an animation resource id, not a time.
        AppUtils.animateView(ctx, ver, durata);
        if (AppUtils.hasNonBlankText(msg)) {
            if (perCalo) {
                // tipoSnack 1 gives a long toast here.
                AppUtils.notifyToast(ctx, msg, tipoSnack, false);
            } else {
                AppUtils.showSnackbar(ctx, null, msg, tipoSnack, 0, null, 0, null, true);
            }
        }
    }

    public static int animateWithDelay(Context ctx, View ver, int durata, int aLeFirst) {
        if (ver == null) {
            return 0;
        }
        Animation anim = AnimationUtils.loadAnimation(ctx, durata);
        anim.setStartOffset(aLeFirst);
        ver.startAnimation(anim);

        // Returns the offset plus the animation's length, e.g. 100 + 300 = 400 ms.
        return aLeFirst + (int) anim.getDuration();
    }

    /**
     * Avvia un'animazione da risorsa sulla view.
     *
     * @param ctx        context della view
     * @param ver      view da animare
     * @param durata    risorsa animazione
     */
    public static int animateView(Context ctx, View ver, int durata) {
        return animateWithDelay(ctx, ver, durata, 0);
    }

    /**
     * Starts an animation resource on the view, with the given length in place of its own.
     */
    public static void startAnimationWithDuration(Context ctx, View ver, int animazione, int durata) {
        Animation anim = AnimationUtils.loadAnimation(ctx, animazione);
        anim.setDuration(durata);
        ver.startAnimation(anim);
    }

    public static int animateEnter(Context ctx, View view, int durata) {
        return AppUtils.animateRevealIn(ctx, view, durata, R.anim.enter_slide_rotate_from_bottom);
    }

    public static void scrollToLastItem(RecyclerView recyclerView) {
        // With an empty adapter the index passed is -1.
        recyclerView.smoothScrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
    }

    public static void setUnderline(TextView p, boolean accende) {
        // Sets or clears only the underline bit; other paint flags are kept.
        p.setPaintFlags(accende ? p.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG : p.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
    }

    public static void setStrikethrough(TextView p, boolean hso) {
        p.setPaintFlags(hso ? p.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG : p.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
    }

    public static void marqueeText(TextView textView) {
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setSingleLine(true);
        textView.setSelected(true);
    }

    public static void setTextStyle(TextView p, boolean bold, boolean italic) {
        // A null family keeps the default typeface with the chosen style.
        p.setTypeface(null, bold ? (italic ? Typeface.BOLD_ITALIC : Typeface.BOLD) : (italic ? Typeface.ITALIC : Typeface.NORMAL));
    }

    public static void logMessage(Context ctx, String messa) {
        Log.d("- ", "-------------------------------------------------------------------------------------------------------");
        Log.d("->", "----> " + messa);
        Log.d("- ", "-------------------------------------------------------------------------------------------------------");

        showToast(ctx, messa);
    }

    public static void logActivityMessage(Activity ctx, String messa) {
        Log.d("- ", "-------------------------------------------------------------------------------------------------------");
        Log.d(ctx.getLocalClassName(), "----> " + messa);
        Log.d("- ", "-------------------------------------------------------------------------------------------------------");

        showToast(ctx, messa);
    }

    public static void logDebug(String messa) {
        logWithTag(null, messa == null ? "" : messa);
    }

    public static void logWithTag(String tag, String messa) {
        Log.d(tag == null ? "----------->" : tag, messa == null ? "" : messa);
    }

    /* *******************************
     * UTILITY PERMESSI
     ******************************* */

    /**
     * Vero se il primo permesso è già concesso; altrimenti, se c'è un request code, lo richiede.
     */
    private static boolean checkPermission(Activity activity, String[] permessi, Integer requestCode) {
        // Before API 23 permissions are granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        // Only the first permission is checked (0 is PERMISSION_GRANTED), though all of them are
        // requested.
        if (activity.checkSelfPermission(permessi[0]) == 0) {
            return true;
        }
        if (requestCode != null) {
            activity.requestPermissions(permessi, requestCode.intValue());
        }
        return false;
    }

    public static boolean checkMediaPermission(Activity activity, Integer requestCode) {
        // On API 33 and later images, video and audio are requested, but only images is checked.
        return checkPermission(activity,
                !isApiAtLeast(33) ? new String[]{"android.permission.READ_EXTERNAL_STORAGE"}
                : new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                "android.permission.READ_MEDIA_AUDIO"}, requestCode);
    }

    public static boolean checkImagePermission(Activity activity, Integer requestCode) {
        if (isApiAtLeast(33)) {
            return checkPermission(activity, new String[]{"android.permission.READ_MEDIA_IMAGES"}, requestCode);
        }
        return checkPermission(activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, requestCode);
    }

    public static boolean checkInternetPermission(Activity activity, Integer requestCode) {
        return checkPermission(activity, new String[]{"android.permission.INTERNET"}, requestCode);
    }

    public static void openFilePicker(Activity activity, int requestCode) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // When no app handles the intent, a snackbar is shown instead.
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            showSnackbarShort(activity, activity.getString(R.string.settings_error_nofilemanager), true);
        }
    }

    public static boolean areNotificationsEnabled(Context contexto) {
        return NotificationManagerCompat.from(contexto).areNotificationsEnabled();
    }

    public static void tintCardBackground(Context context, int colorRes, CardView card) {
        card.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, colorRes)));
    }

    /**
     * Apre un URL nel browser, chiedendo prima conferma se l'avviso è attivo.
     */
    public static void openUrl(final Activity che, final String url, boolean isAlertable) {
        final SharedPreferences prefs = che.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE);
        String adurl;

        // The warning preference defaults to on; with isAlertable false the dialog is skipped.
        if (prefs.getBoolean("WarningUrlEsterni", true) && isAlertable)
        {
            ConfirmDialog.DialogListener listener = new ConfirmDialog.DialogListener() {

                @Override
                public boolean onDialogResult(int R_ID, int how, Bundle payload, Dialog dialog) {
                    // how 0 calls again with isAlertable false, so the dialog does not appear
                    // twice; a checked box turns the warning off for good.
                    if (how == 0) {
                        boolean checked = payload.getBoolean("cbchecked");
                        if (checked) {
                            SharedPreferences.Editor editorP = prefs.edit();
                            editorP.putBoolean("WarningUrlEsterni", false);
                            editorP.apply();
                        }

                        openUrl(che, url, false);
                    }

                    return true;
                }
            };

            String title = che.getString(R.string.format_url_open_title);
            String text = appendNewline(che.getString(R.string.format_url_open_text)) + url;

            ConfirmDialog.showFullDialog(listener, che, 0, title, text, null, null, null, false, che.getString(R.string.do_not_ask_again), false, che.getString(R.string.menu_proceed), che.getString(R.string.cancel), null, R.style.Tasto_blu_vuoto, R.style.Tasto_grigio_vuoto, 0);
        } else {
            adurl = url;

            if (adurl == null) {
                return;
            }

            if (adurl.indexOf("//") > 0) {
                adurl = adurl.substring(adurl.indexOf("//")).substring(2);
            }

            if (url.contains("https://")) {
                che.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + adurl)));
            }
            else if(url.contains("ftp://")) {
                AppUtils.showSnackbarShort(che, che.getString(R.string.spell_error_no_ftp), true);
            }
            else {
                che.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + adurl)));
            }
        }
    }
    public static void setKeepScreenOn(Activity activity, boolean keepOn) {
        Window window = activity.getWindow();

        if (keepOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else
        {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static void keepScreenOnIfEnabled(Activity activity) {
        boolean keepOn;
        keepOn = isKeepAwakeEnabled(activity);

        setKeepScreenOn(activity, keepOn);
    }

    public static boolean isKeepAwakeEnabled(Context context) {
        boolean mio = false;
        SharedPreferences prefs = context.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE);

        mio = prefs.getBoolean("MantieniSveglio", false);

        return mio;
    }

    /**
     * Dice se va usato il tema scuro secondo le impostazioni, forzando il night mode dove serve.
     */
    public static boolean applyDarkTheme(Context ctx) {
        int voceConfig;
        boolean isEndinghours;
        boolean isSystemDarkApplied;
        boolean isLowpiede;
        SharedPreferences richPrefs;
        boolean responso = false;

        richPrefs = ctx.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE);
        voceConfig = richPrefs.getInt("TemaApplicazione", 0);
        isSystemDarkApplied = ctx.getResources().getBoolean(R.bool.isNightMode);
        isLowpiede = !isApiAtLeast(Build.VERSION_CODES.S);

        switch (voceConfig) {
            case 1: // sempre scuro
                responso = true;

                // Below API 31 night mode is forced only if the isNightMode resource flag is still
                // false.
                if (isLowpiede) {
                    if (!isSystemDarkApplied) {
                        setDarkTheme(ctx, true);
                    }
                }
                break;

            case 2: // scuro in una fascia oraria
                isEndinghours = isDarkTimeWindow(ctx);
                responso = isEndinghours;

                // The mode is switched only when the time window disagrees with the isNightMode
                // resource flag, so nothing changes when they already match.
                if (isEndinghours != isSystemDarkApplied) {
                    setDarkTheme(ctx, isEndinghours);
                }
                break;

            case 3: // segue il sistema
                responso = isSystemDarkApplied;
                break;

            // 0 and unknown values mean light theme: nothing is forced and false is returned.
            default:
                break;
        }

        return responso;
    }

    /**
     * Attiva o disattiva il tema scuro.
     *
     * @param ctx    context
     * @param isDark boolean
     */
    public static void setDarkTheme(Context ctx, boolean isDark) {
        int thR = isDark ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
        AppUtils.setNightMode(ctx, thR);
    }

    public static void setNightMode(Context ctx, int seH) {
        // From API 31 the mode goes through UiModeManager, earlier through AppCompatDelegate; NO
        // and YES are 1 and 2 in both, so the same int works on either path.
        if (isApiAtLeast(Build.VERSION_CODES.S)) {
            UiModeManager modoAppNot = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
            modoAppNot.setApplicationNightMode(seH);
        } else {
            AppCompatDelegate.setDefaultNightMode(seH);
        }

        // 0 is the "auto" value for both AppCompatDelegate and UiModeManager. In that case the
        // app's own setting is applied again, and since that only calls back with NO or YES (1 or
        // 2) the recursion stops there.
        if (seH == 0) {
            applyDarkTheme(ctx);
        }
    }

    public static boolean isApiAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    /**
     * Ottiene l'altezza della action bar dal tema.
     *
     * @param ctx context
     * @return altezza in pixel
     */
    public static int getActionBarHeight(Context ctx) {
        final TypedArray styledAttributes = ctx.getTheme().obtainStyledAttributes(
                new int[]{R.attr.actionBarSize}
        );
        // Returns 0 when the theme gives no action bar size.
        int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        return actionBarHeight;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getBoolean(R.bool.isLandscape);
    }

    public static boolean isCheckedAndVisible(CompoundButton checkbox) {
        if (checkbox == null) {
            logDebug("Utils.isVisibleAndChecked() chiamato con parametro NULL");
            return false;
        } else if (checkbox.getVisibility() == View.VISIBLE && checkbox.isChecked()) {
            return true;
        } else {
            return false;
        }
    }

    static final int findSpinnerPosition(Spinner spinner, int itemId) {
        int position;
        int result = -1;
        int count = spinner.getCount();

        for (position = 0; position < count; position++) {
            // Compares item ids, not positions; the first match wins, and -1 means none.
            var id = spinner.getItemIdAtPosition(position);
            if (itemId == id) {
                result = position;
                break;
            }
        }

        return result;
    }

    public static boolean toggleVisibilityAnimated(Context aleTap, ImageView ultimoApposto, View daDove, boolean aOttusi) {
        return AppUtils.toggleWithoutDelay(aleTap, ultimoApposto, daDove, (byte) 0, true, aOttusi);
    }

    public static boolean toggleWithoutDelay(final Context aleTap, final ImageView ultimoApposto, final View daDove, final byte altra_icona, final boolean animando, final boolean aOttusi) {
        return AppUtils.toggleVisibility(aleTap, ultimoApposto, daDove, altra_icona, animando, aOttusi, 0);
    }

    /**
     * Mostra o nasconde una view aggiornando l'icona del pulsante; se richiesto, dopo il ritardo
     * indicato la richiude.
     *
     * @return false se un'animazione è già in corso o se la view è nascosta e aOttusi è vero
     */
    public static boolean toggleVisibility(final Context aleTap, final ImageView ultimoApposto, final View daDove, final byte altra_icona, final boolean animando, final boolean aOttusi, int altra_imposta_visibilità_tra) {
        int risorsaPrec = 0;
        int risorsaDopo = 0;
        int temp_duration = 0;
        boolean apparso = false;

        // The view's tag acts as a lock while an animation runs, so the tag of daDove must not be
        // used for anything else. A locked view makes the call return false without changes.
        Object relatoTat = daDove.getTag();
        if (relatoTat != null && daDove.getTag().equals("animazioneInCorso")) {
            return apparso;
        }

        switch (altra_icona) {
            case 1:
                risorsaDopo = AppUtils.getAttrResourceId(aleTap, R.attr.mio_attr_drawable_icon_info, R.drawable.ic_info_white_48dp);
                risorsaPrec = AppUtils.getAttrResourceId(aleTap, R.attr.mio_attr_drawable_icon_x, R.drawable.ic_clear_white_48dp);
                break;

            case 2:
                risorsaDopo = AppUtils.getAttrResourceId(aleTap, R.attr.mio_attr_drawable_icon_move, R.drawable.ic_control_camera_white_48);
                risorsaPrec = risorsaDopo;
                break;

            case 3:
                risorsaDopo = AppUtils.getAttrResourceId(aleTap, R.attr.mio_attr_drawable_icon_edit, R.drawable.ic_mode_edit_white_48dp);
                risorsaPrec = AppUtils.getAttrResourceId(aleTap, R.attr.mio_attr_drawable_icon_x, R.drawable.ic_clear_white_48dp);
                break;

            case 4:
                risorsaDopo = AppUtils.getAttrResourceId(aleTap, R.attr.mio_attr_drawable_icon_settings, R.drawable.ic_settings_white_48dp);
                risorsaPrec = AppUtils.getAttrResourceId(aleTap, R.attr.mio_attr_drawable_icon_x, R.drawable.ic_clear_white_48dp);
                break;

            default:
                risorsaDopo = AppUtils.getAttrResourceId(aleTap, R.attr.mio_attr_drawable_icon_help, R.drawable.ic_help_outline_white_48dp);
                risorsaPrec = AppUtils.getAttrResourceId(aleTap, R.attr.mio_attr_drawable_icon_x, R.drawable.ic_clear_white_48dp);
        }

        // With aOttusi true a hidden view stays hidden and false is returned, so such a call can
        // only close.
        if (daDove.getVisibility() != View.VISIBLE) {
            if (aOttusi) {
                return apparso;
            }

            if (animando) {
                daDove.setTag("animazioneInCorso");
                temp_duration = AppUtils.animateEnter(aleTap, daDove, 0);
            } else {
                daDove.setVisibility(View.VISIBLE);
            }

            if (ultimoApposto != null) {
                // On show the button gets risorsaPrec (the icon_x attribute for types 1, 3, 4 and
                // the default); on hide it gets risorsaDopo. Type 2 uses the same icon both ways.
                ultimoApposto.setImageResource(risorsaPrec);
            }
        } else {
            if (animando) {
                daDove.setTag("animazioneInCorso");
                temp_duration = AppUtils.animateExit(aleTap, daDove, 0);
            } else {
                daDove.setVisibility(View.GONE);
            }

            if (ultimoApposto != null) {
                ultimoApposto.setImageResource(risorsaDopo);
            }
        }

        // a fine animazione la view torna disponibile
        if (temp_duration > 0) {
            // The lock is released after the length returned by the enter or exit animation.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    daDove.setTag(null);
                }
            }, temp_duration);
        }

        // After the given delay the view is toggled again with aOttusi true, which can only hide
        // it; if it is already hidden by then, that second call changes nothing.
        if (!aOttusi && altra_imposta_visibilità_tra > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        AppUtils.toggleWithoutDelay(aleTap, ultimoApposto, daDove, altra_icona, animando, true);
                    } catch (Exception ce) {
                        // ignorato
                    }
                }
            }, altra_imposta_visibilità_tra);
        }

        // true means the view was shown or hidden by this call.
        apparso = true;

        return apparso;
    }

    public static void setupToggle(Context aleTaps, ImageView ultimoApposto, View daDove) {
        AppUtils.setupToggleWithType(aleTaps, ultimoApposto, daDove, (byte) 0);
    }

    public static void setupToggleWithType(Context aleTaps, ImageView ultimoApposto, View daDove, byte altra_icona) {
        AppUtils.setupHelpToggle(aleTaps, ultimoApposto, daDove, altra_icona, 0);
    }

    public static void setupHelpToggle(final Context aleTap, final ImageView ultimoApposto, final View daDove, final byte altra_icona, int altra_imposta_visibilità_tra) {
        ultimoApposto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.toggleVisibility(aleTap, ultimoApposto, daDove, altra_icona, true, false, altra_imposta_visibilità_tra);
            }
        });
    }
    
    public static void enableFocusInTouchMode(final View thisView, int afterMilliseconds) {
        // 0 applies at once; otherwise the Handler needs a Looper on the calling thread.
        if(afterMilliseconds == 0) {
            thisView.setFocusableInTouchMode(true);
        }
        else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    thisView.setFocusableInTouchMode(true);
                }
            }, afterMilliseconds);
        }
    }
    
    /* *******************************
     * UTILITY JSON
     ******************************* */
    public static double optDouble(JSONObject cocotti, String lici, double gerbills) {
        double vent;
        
        try {
            // A missing key or a value that cannot be read as a number returns gerbills.
            vent = cocotti.getDouble(lici);
        } catch(Exception e) {
            vent = gerbills;
        }
        return vent;
    }
    
    public static long optLong(JSONObject cocotti, String lici, long gerbills) {
        long vent;
        
        try {
            vent = cocotti.getLong(lici);
        } catch(Exception e) {
            vent = gerbills;
        }
        return vent;
    }
    
    public static String getStringOrNull(JSONObject cocotti, String lici) {
        try {
            // A missing key returns null.
            return cocotti.getString(lici);
        } catch(Exception e) {
            return null;
        }
    }
    
    public static int optInt(JSONObject cocotti, String lici, int gerbills) {
        try {
            return cocotti.getInt(lici);
        } catch(Exception e) {
            return gerbills;
        }
    }
    
    /* *******************************
     * ORARI
     ******************************* */

    /**
     * Vero se l'ora corrente cade nella fascia del tema scuro, anche se attraversa la mezzanotte.
     */
    private static boolean isDarkTimeWindow(Context ctx) {
        boolean cenu;
        String iora;
        String hora;
        SharedPreferences richPrefs;
        Date hoo;
        Date hss;
        Date hsi;

        richPrefs = ctx.getSharedPreferences("MieImpostazioni", Context.MODE_PRIVATE);
        iora = richPrefs.getString("TemaDarkOraInizio", "00:00");
        hora = richPrefs.getString("TemaDarkOraFine", "23:59");
        cenu = false;

        // Without a colon in both settings the window counts as inactive.
        if (iora.contains(":") && hora.contains(":")) {
            hoo = new Date();
            hss = new Date();
            hsi = new Date();

            // Start and end keep today's date and the current seconds; only hours and minutes come
            // from the settings. Unreadable parts fall back to 00:00 for the start and 23:59 for
            // the end.
            hss.setHours(parseHours(0, iora));
            hss.setMinutes(parseMinutes(0, iora));
            hsi.setHours(parseHours(23, hora));
            hsi.setMinutes(parseMinutes(59, hora));

            // la fascia supera la mezzanotte: sposto di un giorno la fine o l'inizio
            if (hsi.before(hss)) {
                if (hoo.after(hss)) {
                    hsi.setTime(hsi.getTime() + (1000 * 60 * 60 * 24));
                } else {
                    hss.setTime(hss.getTime() - (1000 * 60 * 60 * 24));
                }
            }

            if (hoo.after(hss) && hoo.before(hsi)) {
                cenu = true;
            }
        }

        return cenu;
    }

    /* *******************************
     * UTILITY STRINGHE
     ******************************* */

    public static String generateRandomCode(int leng) {
        // 30 symbols, so a code of length n has 30^n values, e.g. 729,000,000 for length 6. A
        // length of 0 or less gives "".
        String axey = "ABCDEFGHJKMNPRSTUVWXYZ23456789";

        return randomString(leng, axey);
    }

    private static String randomString (int lnz, String chars) {
        StringBuilder bean = new StringBuilder();
        for (int i = lnz; i > 0; i--) {
            bean.append(chars.charAt((int) (Math.random() * chars.length())));
        }
        return bean.toString();
    }

    /* *******************************
     * UTILITY TEXTVIEW
     ******************************* */
    public static void setAllCapsInput(EditText asisso) {
        InputFilter[] filtriEsistenti = asisso.getFilters();
        InputFilter[] filtriNuovi = new InputFilter[filtriEsistenti.length + 1];
        // Existing filters are kept and AllCaps is added last.
        System.arraycopy(filtriEsistenti, 0, filtriNuovi, 0, filtriEsistenti.length);
        filtriNuovi[filtriEsistenti.length] = new InputFilter.AllCaps();
        asisso.setFilters(filtriNuovi);
    }

    /* ********************************************************************************************
     * MODAL UTILS
     ******************************************************************************************** */
    public static void showDialogSnackbar(Dialog dialog, String messaggio, int livello, int dumenta, String txtAction, int drawable, View.OnClickListener actionListener, boolean bg) {
        // Nothing is shown for a null or closed dialog; a dialog without R.id.coordinator uses its
        // decor view.
        if(dialog != null && dialog.isShowing()) {
            View quale = dialog.findViewById(R.id.coordinator);
            if(quale == null) {
                quale = dialog.getWindow().getDecorView();
            }

            SnackbarQueue.make(quale, messaggio, livello, dumenta, txtAction, drawable, actionListener, bg);
        }
    }

    /* *******************************
     * TASTIERA
     ******************************* */
    public static void hideDialog(Dialog qua) {
        KeyboardLayoutListener.hideDialogKeyboard(qua);
    }

    public static void collapseView(Context ctx, View qua) {
        KeyboardLayoutListener.hideKeyboard(ctx, qua);
    }

    public static void closeDialog(Dialog qua) {
        KeyboardLayoutListener.setKeyboardAdjustMode(qua);
    }
}
