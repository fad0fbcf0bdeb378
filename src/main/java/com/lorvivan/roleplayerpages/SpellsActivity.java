/*
 * Shows a character's spellbook as ten circle pages, 0 to 9, each with its own RecyclerView and
 * SpellCursorAdapter2, plus a horizontal strip of active spells. On large screens five tabs each
 * hold two circle lists. refreshWithReset clears the unlock flags and runs SpellListLoader
 * asynchronously; its callback swaps each page's cursor, records which pages have rows, rebuilds
 * the options menu and sets the empty-page texts and hints. The page listeners reach private state
 * through package static accessors. Spell details open with request code 3 and the full list with
 * 29, and onActivityResult refreshes, reloads active spells or posts a cast notification. The
 * current page is saved on pause and restored on create for the same character.
 */
package com.lorvivan.roleplayerpages;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class SpellsActivity extends RolePlayerActivity implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener,
                                                            RolePlayerActivity.CardSelectionListener, ResultCallback2
{
    private ViewPager spellPager = null;
    private TabPagerAdapter pagerAdapter = null;
    private TabLayout tabLayout = null;
    private RecyclerView activeSpellsRecycler;
    private OngoingSpellAdapter activeSpellsAdapter;
    /**
     * Ten recyclers indexed by circle, appended in circle order by addSpellPage on both layouts,
     * so refreshWithReset can read entry i for circle i.
     */
    private ArrayList<RecyclerView> tempRecycler;
    /**
     * One title view per circle; on large screens these are the per-column headers.
     */
    private ArrayList<TextView> title1Ids;
    /**
     * On large screens, one page-wide text per pair of circles; on small screens it is the same
     * list object as title1Ids.
     */
    private ArrayList<TextView> title2Ids;

    private StatDialog spellSettingsFragment;
    private Dialog chooserDialog;
    /**
     * Head of the dismiss-listener chain that populateChooser builds for the open chooser.
     */
    private DialogInterface.OnDismissListener chooserDismissListener;

    private RppSnackbar settingsHintBar = null;
    private RppSnackbar noClassHintBar = null;

    private InstructionsFragment instructionsFragment;
    /**
     * For each circle, whether the last load returned rows; it is rebuilt in every loader callback
     * and stays null until the first one.
     */
    private boolean[] inizializzato;
    /**
     * One adapter per circle, null until the first load creates it; several methods index all ten
     * without null checks, so they need a completed load.
     */
    private SpellCursorAdapter2[] adapterSpells;
    /**
     * Used as a set of tppkGr keys with page selection enabled; it is passed to SpellListLoader
     * and replaced by the loader's extras after each load.
     */
    private Bundle savedBundle;
    private int proficiencyBonus = 0;
    private int numMagie = 0;
    private boolean sbloccaMagie = false;
    private boolean hasSpells = false;
    private boolean sbloccaImpostazioni = false;
    private boolean sbloccaModifica = false;    //indica che si può premere su "edit" della lista magie
    private boolean sbloccaSettings = false;    //indica che si può premere su "settings" della lista magie
    private ActionMode actionMode;


    private void openSpellbookEditor()
    {
        ConfirmDialog.showSpellChargesEditor(this, characterKey);
    }

    private void openSpellList()
    {
        // Request code 29 is handled in onActivityResult, where result 1 reloads both the pages
        // and the active strip.
        startActivityForResult(new Intent(this, SpellsListActivity.class), 29);
    }


    //inizio - azioni sulle magie ATTIVE
    private void openSpellCard(int idMagia, int idMagiaAttiva, View itemView, boolean fullLibrarySearch)
    {   //apre la CARD di quella magia
        // The fullLibrarySearch argument fills the fadeInOut slot here, so it only chooses between
        // the scene transition and the alpha animation. The detail opens with origin 3, and its
        // iscarica extra is always false.
        startSpellDetail(this, idMagia, idMagiaAttiva, -1, -1, -1, itemView, false, false, true, fullLibrarySearch);
    }

    private void openSpellFromList(int position, View itemView, boolean fullLibrarySearch)
    {
        openSpellDetail(this, position, itemView, fullLibrarySearch);
    }

    //inizio - azioni sulle magie MEMORIZZATE
    private void showSpellSettings()
    {
        // Only dismissal matters to this listener: it reloads the spellbook, and an exception from
        // that is logged rather than propagated.
        BaseDialog2.DialogListener dialogListener = new BaseDialog2.DialogListener()
        {
            @Override
            public void onOverlayShown(BaseDialog2 dialog, Bundle savedInstanceState)
            {

            }

            @Override
            public void onResult(int result, Bundle args, BaseDialog2 dialog, Activity communicationProvider2) {}

            @Override
            public void onOverlayAttached(Activity communicationProvider, BaseDialog2 dialog)
            {

            }

            @Override
            public BaseDialog2 getOverlay(){return null;}

            @Override
            public boolean onBackPressed(){return false;}

            @Override
            public void onOverlayRestored(BaseDialog2 dialog, Bundle state){}

            @Override
            public Bundle getOverlayState(){return null;}

            @Override
            public void onOverlayDismissed()
            {
                try {SpellsActivity.this.refresh();}
                catch(Exception e){AppUtils.logDebug("DialogSpellSettings dismissed, catch su SpellsActivity: " + e.getMessage());}
            }
        };
        new SpellSettingsDialog().showDialog(dialogListener, this.getSupportFragmentManager(), characterKey, characterName, edition);
    }


    /**
     * Builds a pager dialog with one page per metamagic feat that has matching spells, plus a page
     * of ordinary spells at this circle. A chooser left open from an earlier call is dismissed
     * first.
     */
    private void showSpellChooser(int tppkGr, int circolo)
    {
        if(chooserDialog != null && chooserDialog.isShowing()){chooserDialog.dismiss();}
        chooserDialog = new Dialog(this, R.style.MioDialog);
        // Reset before the pages are added so the dismiss chain built by populateChooser starts
        // empty for this dialog.
        chooserDismissListener = null;
        chooserDialog.setContentView(R.layout.popup_std_viewpager);
        chooserDialog.show();

        ViewPager pager = (ViewPager) chooserDialog.findViewById(R.id.pager);
        TextView txt1 = (TextView) chooserDialog.findViewById(R.id.txt1);
        TextView txtSottod = (TextView) chooserDialog.findViewById(R.id.txt3);
        txt1.setText(R.string.spell_choose_1);
        txtSottod.setText(R.string.spell_choose_2);txtSottod.setVisibility(View.VISIBLE);

        ImageView img = (ImageView) chooserDialog.findViewById(R.id.imgZenDialog);
        img.setImageResource(AppUtils.getAttrResourceId(this, R.attr.mio_attr_drawable_icon_spell_library, R.drawable.ic_cancel_outline_black_48));
        img.setVisibility(View.VISIBLE);

        TabPagerAdapter adapter = new TabPagerAdapter(this, pager);
        pager.setAdapter(adapter);

        //aggiungo tutte le pagine delle metamagie
        Cursor cursor = database.getTalentiMetamagia(characterKey, 0);
        if(cursor.moveToFirst())
        {
            for(int i = 0; i < cursor.getCount(); i++)
            {
                String titolo = cursor.getString(cursor.getColumnIndex("nome"));
                // The feat cost becomes the circle offset in populateChooser; a non-numeric
                // handicap counts as 0.
                int costo = AppUtils.parseIntOr(0, cursor.getString(cursor.getColumnIndex("handicap")));
                int tppkSp = cursor.getInt(cursor.getColumnIndex("tp_pk"));
                // For a tp_pk of -1, the first label from listIds is appended to the page title
                // when it is not null.
                if(tppkSp == -1)
                {
                    int bopk = cursor.getInt(cursor.getColumnIndex("bopg_pk"));
                    String capitoloBock = database.listIds(bopk, false)[0];
                    if(capitoloBock != null)
                    {
                        titolo = titolo + " (" + capitoloBock + ")";
                    }
                }
                // Metamagic pages pass the row's _id as the block key and isBlock true, so a
                // chosen spell is first registered in the book.
                populateChooser(tppkGr, circolo, pager, adapter, true, cursor.getString(cursor.getColumnIndex("_id")), titolo, costo,chooserDialog);
                cursor.moveToNext();
            }
        }
        cursor.close();

        //e la pagina delle magie normali
        populateChooser(tppkGr, circolo, pager, adapter, false, getString(R.string.spell_this_circle), null, 0,chooserDialog);
        // Pages are appended in order, so the last one is the ordinary page whenever it had
        // spells; pages with no spells were never added.
        checkChooserPages(pager, adapter);
    }


    /**
     * Action 1 builds the DC dialog and action 2 the attack dialog, using the matching formula,
     * note and modifier from the extras; any other action yields empty texts. Rows are added for a
     * constant in the formula, STAT, PROF and CIRCLE as present, and the modifier row 5 is always
     * added.
     */
    private void showCastingDialog(int action, Bundle extras)
    {
        String bonusTotale;
        String bonusBase, nota, bonusDC_ATK, bonusStat, titolo;
        ArrayList<RollItem> listaBonusDado = new ArrayList<>();
        String tirabile = extras.getString("stat_base"); //valore del Bonus da Tirare

        switch(action)
        {
            case 1:
                titolo = getString(R.string.spellbook_dc);
                nota = extras.getString("note_dc", "");
                bonusDC_ATK = extras.getString("formula_dc", "");
                bonusBase = extras.getString("modificatore_dc", "0");
                break;
            case 2:
                titolo = getString(R.string.spellbook_attack);
                nota = extras.getString("note_at", "");
                bonusDC_ATK = extras.getString("formula_at", "");
                bonusBase = extras.getString("modificatore_at", "0");
                break;
            default:
            {
                titolo = "";
                nota = "";
                bonusDC_ATK = "";
                bonusBase = "";
                break;
            }
        }

        // The first row added gets false and every later row true; a formula with a constant and
        // PROF gives false, true and then true for the modifier.
        boolean betweenValues = false;
        bonusTotale = CharacterDatabase.extractConstant(bonusDC_ATK);
        if(bonusTotale != null){
            bonusStat = getString(R.string.base_value);
            listaBonusDado.add(new RollItem(
                    1, null, bonusStat, null, bonusTotale,
                    null, true, false, false, true,
                    true, betweenValues));
            betweenValues = true;
        }

        if(bonusDC_ATK.contains("STAT"))
        {
            bonusStat = CharacterStat.getStatLabel(this, tirabile,false);
            bonusTotale = "" + database.computeRemainingCharges(characterKey, tirabile, true, null,null, null);
            listaBonusDado.add(new RollItem(
                    2, null, bonusStat, null, bonusTotale,
                    null, true, false, false,  true,
                    true, betweenValues));
            betweenValues = true;
        }
        if(bonusDC_ATK.contains("PROF"))
        {
            bonusStat = getString(R.string.proficiency);
            bonusTotale = "" + proficiencyBonus;
            listaBonusDado.add(new RollItem(
                    3, null, bonusStat, null, bonusTotale,
                    null, true, false, false,   true,
                    true, betweenValues));
            betweenValues = true;
        }
        if(bonusDC_ATK.contains("CIRCLE"))
        {
            bonusStat = getString(R.string.spell_level);
            bonusTotale = "" + extras.getInt("circolo");
            listaBonusDado.add(new RollItem(
                    4, null, bonusStat, null, bonusTotale,
                    null, true, false, false,   true,
                    true, betweenValues));
            betweenValues = true;
        }

        bonusStat = getString(R.string.modifier);
        listaBonusDado.add(new RollItem(
                5, null, bonusStat, null, bonusBase,
                null, true, true, false,    true,
                true, betweenValues));

        int tppkGr = extras.getInt("tppkGr");
        new StatDialog().show(new BaseDialog2.DialogListener()
        {
            @Override
            public void onOverlayShown(BaseDialog2 dialog, Bundle savedInstanceState)
            {

            }

            @Override
            public void onResult(int intResult, Bundle args, BaseDialog2 dialog, Activity communicationProvider2)
            {
                switch(intResult)
                {
                    case 1:   //cast confermato
                    {
                        StatDialog statDialog = (StatDialog) dialog;
                        ((SpellsActivity) communicationProvider2).saveSpellCast(statDialog.getMode(), statDialog.findByValue(5).rollFormula, statDialog.getInputValue(), tppkGr);
                        break;
                    }
                    case 2:   //attack
                    {
                        DiceResult bonus = ((StatDialog)dialog).buildRollDefault(characterKey, true, null);
                        if(bonus != null){sharePartySpellRoll(titolo, bonus.getDisplayLabel(), bonus.getText());}
                        break;
                    }
                    default:
                        // Unknown results return before dismiss, so the dialog stays open.
                        return;
                }
                dialog.dismiss();
            }


            @Override
            public void onOverlayAttached(Activity communicationProvider, BaseDialog2 dialog)
            {
                ((SpellsActivity) communicationProvider).spellSettingsFragment = (StatDialog)dialog;
            }


            @Override
            public BaseDialog2 getOverlay(){return SpellsActivity.this.spellSettingsFragment;}

            @Override
            public boolean onBackPressed()
            {
                return false;
            }

            @Override
            public void onOverlayRestored(BaseDialog2 dialog, Bundle state){}

            @Override
            public Bundle getOverlayState(){return null;}

            @Override
            public void onOverlayDismissed(){}
        }, this.getSupportFragmentManager(), this.asyncFragment, action,1, R.attr.mio_attr_drawable_icon_spell, titolo,"",nota, null, null, null, false,
                true, false, true,null, listaBonusDado, null, null, 5,  null);
    }


    public static void openSpellDetail(Activity host, int spellKey, View card, boolean fullLibrarySearch)
    {
        // Read-only detail with origin 2; fadeInOut is false, so the card never drives a shared
        // transition and the alpha animation is used.
        startSpellDetail(host, spellKey, -1, -1, -1, -1, card, false, true, false, fullLibrarySearch);
    }

    private void openSpellFromBundle(int idSpellbook, View card, Bundle contenitoreExtra, boolean fullLibrarySearch)
    {
        int idMagia = contenitoreExtra.getInt("id_magia");
        int circolo = contenitoreExtra.getInt("circolo", -1);
        // Missing circolo or tppkGr extras become -1. fadeInOut is true, so a non-null card gets
        // the shared-element transition.
        startSpellDetail(this, idMagia, -1, idSpellbook, contenitoreExtra.getInt("tppkGr", -1), circolo, card, fullLibrarySearch, false, false, true);
    }

    /**
     * The origin extra is chosen in precedence order: readonly gives 2, otherwise chooserMode
     * gives 3, otherwise 1. Results return under request code 3, which onActivityResult switches
     * on.
     */
    private static void startSpellDetail(Activity host, int idMagia, int idMagiaAttiva, int libroId, int tppkGr, int livClassePerDadi, View card,
                                         boolean fullLibrary, boolean readonly, boolean chooserMode, boolean fadeInOut)
    {
        Intent intent = new Intent(host, SpellDetailActivity.class);

        if(readonly){intent.putExtra(SpellDetailActivity.originKey, 2);}
        else if(chooserMode){intent.putExtra(SpellDetailActivity.originKey, 3);}
        else{intent.putExtra(SpellDetailActivity.originKey, 1);}

        intent.putExtra("id_magia", idMagia);
        intent.putExtra("id_magiaattiva", idMagiaAttiva);
        intent.putExtra("id_spellbook", libroId);
        intent.putExtra("circolo", livClassePerDadi);
        intent.putExtra("iscarica", fullLibrary);
        intent.putExtra("tppkGr", tppkGr);

        ActivityOptionsCompat options;
        if(card != null && fadeInOut)
        {
            options = ActivityOptionsCompat.makeSceneTransitionAnimation(host, Pair.create(card, host.getString(R.string.transition_card)));
        }
        else
        {
            options = ActivityOptionsCompat.makeCustomAnimation(host, R.anim.enter_alpha_long, R.anim.exit_alpha);
        }
        ActivityCompat.startActivityForResult(host, intent, 3, options.toBundle());
    }

    //funzioni base
    private void refreshProficiency()
    {
        // Only edition 1 reads proficiency; other editions keep the previous value, which starts
        // at 0.
        if(edition == 1)
        {
            proficiencyBonus = database.computeRemainingCharges(characterKey, "proficiency", false, null, null, null);
        }
    }

    private void checkChooserPages(ViewPager pager, TabPagerAdapter adapter)
    {
        // With no pages added, the dialog closes and a notice is shown instead of an empty pager.
        if(adapter.getCount() == 0)
        {
            chooserDialog.dismiss();
            ConfirmDialog.showConfirmDialog(null, this, getString(R.string.spell_choose_3), getString(R.string.spell_choose_4), null,0);
        }
        else{pager.setCurrentItem(adapter.getCount() - 1, true);}
    }

    /**
     * A two-column page adds two recyclers and two column titles for circles 2p and 2p+1, and its
     * page-wide text goes to title2Ids. For example, large-screen page 2 holds circles 4 and 5,
     * which sit at tempRecycler 4 and 5 and title1Ids 4 and 5, with title2Ids entry 2.
     */
    private void addSpellPage(boolean twoColumns, int circolo)
    {
        View view = getLayoutInflater().inflate(R.layout.spells_page_book_recycler, null);
        pagerAdapter.addTab(view, circleLabel(circolo, twoColumns));

        if(twoColumns)
        {
            tempRecycler.add(view.findViewById(R.id.listaMagie_1));
            title1Ids.add(view.findViewById(R.id.txt1));

            tempRecycler.add(view.findViewById(R.id.listaMagie_2));
            title1Ids.add(view.findViewById(R.id.txt2));
        }
        else{tempRecycler.add(view.findViewById(R.id.listaMagie));}
        (twoColumns ? title2Ids : title1Ids).add(view.findViewById(R.id.txt));
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Looks up the spell's cost and returns the spellbook row id from getOrInsertLibroMagia for
     * this spell, tp key, circle and block key, with the checked flag set to true.
     */
    private int countSpellsForCircle(int idMagia, int tppkSp, int circolo, String chiave)
    {
        int costo = database.getSpellCost(idMagia, tppkSp, -1);
        boolean checked = true;
        int id = database.getOrInsertLibroMagia(characterKey, idMagia, tppkSp, circolo, costo, chiave, false, checked);

        return id;
    }


    /**
     * Fills one chooser page with the spells of circle circolo minus offset, copied into a
     * MatrixCursor. A click adds the spell to the book and a long press opens its read-only
     * detail. Each page's cursor is closed through the dialog's dismiss-listener chain.
     */
    private void populateChooser(int tppkGr, int circolo, ViewPager pager, TabPagerAdapter adapter, boolean isBlock, String bopkKey, String title, int offset, Dialog dialog)
    {
        final SpellCardAdapter adapterMagie;
        final MatrixCursor toSend;
        String pageTitle;

        boolean betweenEdition = (edition == 1);
        //offset serve per Talenti Metamagici
        //bopkKey serve per contattare il DB
        if(bopkKey.equalsIgnoreCase(getString(R.string.spell_this_circle)))
        {
            pageTitle = circleLabel(circolo, false);
            offset = 0;
        }
        else
        {
            // For example, a feat of cost 2 at circle 5 lists circle 3 spells, while a cost of 6
            // at circle 5 would go negative, so the page is skipped.
            if(circolo - offset < 0){return;}
            pageTitle = title;
        }

        Cursor cursor = database.querySpellbook(characterKey, tppkGr, circolo - offset, null,
                true, betweenEdition, false, true , getSourcesClause());
        //leggo le magie dal DB
        if( !cursor.moveToFirst()){cursor.close();return;}  //e se non ci sono magie interrompo
        toSend = new MatrixCursor(SpellListLoader.getColumnNames());
        for(int i = 0; i < cursor.getCount(); i++)
        {
            // Column 18 holds the spell's own tp key, stored per row so the click handler can
            // register metamagic spells.
            int tppkSp = cursor.getInt(18);
            toSend.addRow(SpellListLoader.buildRowValues(getApplicationContext(), settings.getBoolean("listcontentsummary", false),
                    cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
                    cursor.getString(8), cursor.getString(12), cursor.getInt(14), cursor.getString(15),
                    cursor.getInt(16), cursor.getInt(17), tppkGr, tppkSp, circolo, title, cursor.getInt(22), cursor.getInt(24),
                    cursor.getString(25), cursor.getInt(26), cursor.getInt(28)));
            cursor.moveToNext();
        }

        cursor.close();
        RecyclerView recycler = (RecyclerView) getLayoutInflater().inflate(R.layout.popup_choose_spell_list, pager, false);

        RecyclerView listaMagie = (RecyclerView) recycler.findViewById(R.id.recycler1);
        adapterMagie = new SpellCardAdapter(this, toSend);
        adapterMagie.setListener(new InventoryItemListener()
        {
            @Override
            public void onItemBound(int type, View view, RecyclerEngine.RecyclerHolder holder){}

            @Override
            public boolean onItemLongClick(View view, RecyclerEngine.RecyclerHolder holder)
            {
                boolean opened = false;
                try
                {
                    int idMagia = holder.extras.getInt("id_magia");
                    openSpellFromList(idMagia, holder.cardView, false);
                    opened = true;
                }
                catch(Exception e){}
                return opened;
            }

            @Override
            public void onItemClick(View view, RecyclerEngine.RecyclerHolder holder)
            {
                // Row binding on the main page of this circle is switched off before the change;
                // the refresh triggered by addChosenSpell re-enables it through
                // updateSpellAdapter.
                adapterSpells[circolo].setBindEnabled(false);
                try
                {
                    int id = (int) adapterMagie.getItemIdOf(holder);
                    if(isBlock)
                    {   //le metamagie vanno prima registrate nel libro
                        // Metamagic choices are replaced by the book row id, registered at the
                        // chooser's circle rather than the reduced one. Any exception here is
                        // swallowed and nothing is added.
                        id = countSpellsForCircle(holder.extras.getInt("id_magia"), holder.extras.getInt("tppkSp"), circolo, bopkKey);
                    }
                    addChosenSpell(id, holder.extras.getInt("tppkGr"));
                }
                catch(Exception e){}
            }
        });
        int colonne = getResources().getInteger(R.integer.span_colonne_spells_chooose);
        listaMagie.setLayoutManager(new StaggeredGridLayoutManager(colonne, StaggeredGridLayoutManager.VERTICAL));
        listaMagie.setAdapter(adapterMagie);

        // A Dialog keeps only one dismiss listener, so each page wraps the previous one; one
        // dismissal then closes every page's cursor, newest first.
        final DialogInterface.OnDismissListener previousDismiss = chooserDismissListener;
        chooserDismissListener = new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                toSend.close();
                if(previousDismiss != null){previousDismiss.onDismiss(dialog);}
            }
        };
        dialog.setOnDismissListener(chooserDismissListener);

        adapter.addTab(recycler, pageTitle);
        adapter.notifyDataSetChanged();
    }


    /**
     * Both layouts end with ten recyclers and ten title1Ids entries. On small screens title2Ids
     * aliases title1Ids, so setPageText's second list is the same one.
     */
    private void setupPages()
    {
        if(largeScreen)
        {
            tempRecycler = new ArrayList<>(10);
            title1Ids = new ArrayList<>(10);
            title2Ids = new ArrayList<>(5);

            for(int i = 0; i < 5; i++){addSpellPage(true, i);}
        }
        else
        {
            tempRecycler = new ArrayList<>(10);
            title1Ids = new ArrayList<>(10);
            for(int i = 0; i < 10; i++){addSpellPage(false, i);}
            title2Ids = title1Ids;
        }
        tabLayout.setupWithViewPager(spellPager);
    }

    private void shareSpells()
    {
        ArrayList<Integer> arrayIds = collectSelectedSpells();
        // An exception inside collectSelectedSpells returns the ids gathered up to that point;
        // only a non-empty list opens the export sheet.
        if(arrayIds != null && arrayIds.size() != 0)
        {
            new ExportBottomSheet().showSingleType(getSupportFragmentManager(), asyncFragment, true, "#spells;", arrayIds,
                    null, "LibroMagie", "Magie");
        }
    }

    private void clearSelection(SpellCursorAdapter2 adapterToClear)
    {
        // A given adapter has only binding disabled; null applies the same to every existing page.
        if(adapterToClear != null){adapterToClear.setBindEnabled(false);}
        else if(adapterSpells != null)
        {
            for(RecyclerEngine adapterPagina : adapterSpells)
            {
                if(adapterPagina != null) adapterPagina.setBindEnabled(false);
            }
        }
    }

    private ArrayList<Integer> collectSelectedSpells()
    {
        ArrayList<Integer> arrayIds = null;
        try
        {
            arrayIds = new ArrayList<Integer>();
            for(int i = 0; i < 10; i++)
            {
                arrayIds.addAll(adapterSpells[i].getIdsOf(null));
            }
        }
        catch(Exception e){}

        return arrayIds;
    }

    /**
     * The type, null included, is passed unchanged to each page's countItems, and the ten counts
     * are summed.
     */
    private int countSelected(Integer type)
    {
        int countSelected = 0;
        for(int i = 0; i < 10; i++){countSelected += adapterSpells[i].countItems(type);}
        return countSelected;
    }

    /**
     * Without region, page is a single circle 0 to 9; with region, it is a large-screen page 0 to
     * 4 covering two circles, so page 2 gives the circles 4 and 5 label. Anything else falls
     * through to the error text.
     */
    private String circleLabel(int page, boolean region)
    {
        if(!region)
        {
            switch(page)
            {
                case 0:  return getString(R.string.spells_circle_0);
                case 1:  return getString(R.string.spells_circle_1);
                case 2:  return getString(R.string.spells_circle_2);
                case 3:  return getString(R.string.spells_circle_3);
                case 4:  return getString(R.string.spells_circle_4);
                case 5:  return getString(R.string.spells_circle_5);
                case 6:  return getString(R.string.spells_circle_6);
                case 7:  return getString(R.string.spells_circle_7);
                case 8:  return getString(R.string.spells_circle_8);
                case 9:  return getString(R.string.spells_circle_9);
                default: break;
            }
        }
        else
        {
            if(page == 0){return getString(R.string.spells_circle_0e1);}
            else if(page == 1){return getString(R.string.spells_circle_2e3);}
            else if(page == 2){return getString(R.string.spells_circle_4e5);}
            else if(page == 3){return getString(R.string.spells_circle_6e7);}
            else if(page == 4){return getString(R.string.spells_circle_8e9);}
        }
        return "error, page:" + page;
    }

    /**
     * Static so any RolePlayerActivity can show a cast result. A failed or missing bonus extra leaves an
     * empty array. The snackbar button that adds the spell to the active list appears only when
     * activation was not automatic and the host is this activity; otherwise a short snackbar
     * shows. Returns showResultsOrToast's result.
     */
    public static boolean handleSpellNotification(final RolePlayerActivity host, Intent dati)
    {
        // Stays empty when the bonus extra is missing or cannot be cast, so showResultsOrToast
        // still receives an array.
        TrackedItem[] risultati = new TrackedItem[0];
        try{risultati = (TrackedItem[]) dati.getSerializableExtra("notifiche_bonus");}
        catch(Exception e){}
        final String messaggio = dati.getStringExtra("messaggio");
        final int idMagia = dati.getIntExtra("id_magia", -1);
        final String nomeMagia = dati.getStringExtra("nomeMagia");
        final int tppkGr = dati.getIntExtra("tppkGr", -1);
        final int livClasse = dati.getIntExtra("livClassePerDadi", -1);

        final boolean attivazAutomatica = dati.getBooleanExtra("attivazAutomatica", false);
        boolean first = BonusEngineList.showResultsOrToast(null, host, risultati);

        if(!attivazAutomatica && host instanceof SpellsActivity)
        {
            AppUtils.showSnackbar(host, null, messaggio, 1, 700, host.getString(R.string.spell_ongoing_btn_notif),
                                       host.getResources().getColor(R.color.sfondoSpells), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((SpellsActivity) host).addActiveSpell(idMagia, nomeMagia, tppkGr, livClasse);
                }
            }, false);
        }
        else
        {
            AppUtils.showSnackbarShort(host, messaggio, true);
        }
        return first;
    }

    /**
     * When an attack formula exists, the DC and attack totals and their breakdown texts are built
     * and a two-choice bubble is shown at the touch location. onResult then hides the bubble and
     * opens the casting dialog for the chosen action. Without an attack formula, the DC casting
     * dialog opens directly.
     */
    private void showSpellRoll(int[] location, Bundle extras)
    {
        int circolo = extras.getInt("circolo");
        String formulaDc = extras.getString("formula_dc", "");
        String formulaAt = extras.getString("formula_at", "");
        String modificatoreDc = extras.getString("modificatore_dc", "0");
        String modificatoreAt = extras.getString("modificatore_at", "0");
        String tirabile = extras.getString("stat_base");
        if(!formulaAt.equalsIgnoreCase(""))
        {
            //classe difficoltà
            String baseDc = CharacterDatabase.extractConstant(formulaDc);
            int totaleDc;
            String dettaglioDc;
            // If extractConstant yields "8", with STAT worth 3, PROF 2 and a modifier of "1", the
            // total is 14. The breakdown then reads 8 + stat label (3) + proficiency (2) +
            // modifier (1).
            if(baseDc != null)
            {
                totaleDc = AppUtils.parseIntOr(0, baseDc);
                dettaglioDc = "" + baseDc;
            }
            else
            {
                dettaglioDc = "";
                totaleDc = 0;
            }
            if(formulaDc.contains("STAT"))
            {
                int valoreStat = database.computeRemainingCharges(characterKey, tirabile, true, null, null, null);
                totaleDc += valoreStat;
                if(!dettaglioDc.equalsIgnoreCase("")){dettaglioDc = dettaglioDc + " + ";}
                dettaglioDc = dettaglioDc + CharacterStat.getStatLabel(this, tirabile, false) + " (" + valoreStat + ")";
            }
            if(formulaDc.contains("PROF"))
            {
                totaleDc += proficiencyBonus;
                if(!dettaglioDc.equalsIgnoreCase("")){dettaglioDc = dettaglioDc + " + ";}
                dettaglioDc = dettaglioDc + getString(R.string.proficiency) + " (" + proficiencyBonus + ")";
            }
            if(formulaDc.contains("CIRCLE"))
            {
                totaleDc += circolo;
                if(!dettaglioDc.equalsIgnoreCase("")){dettaglioDc = dettaglioDc + " + ";}
                dettaglioDc = dettaglioDc + getString(R.string.spell_level_short) + " (" + circolo + ")";
            }
            // A modifier of "0" adds neither value nor text; other text is parsed with parseIntOr
            // using a default of 0.
            if(modificatoreDc != null && !modificatoreDc.equalsIgnoreCase("0"))
            {
                totaleDc += AppUtils.parseIntOr(0, modificatoreDc);
                if(!dettaglioDc.equalsIgnoreCase("")){dettaglioDc = dettaglioDc + " + ";}
                dettaglioDc = dettaglioDc + getString(R.string.modifier) + " (" + AppUtils.parseIntOr(0, modificatoreDc) + ")";
            }
            String titoloDc = getString(R.string.spellbook_dc) + ": " + totaleDc;

            //attacco
            String baseAt = CharacterDatabase.extractConstant(formulaAt);
            String dettaglioAt;
            int totaleAt;
            if(baseAt != null)
            {
                totaleAt = AppUtils.parseIntOr(0, baseAt);
                dettaglioAt = "" + baseAt;
            }
            else
            {
                dettaglioAt = "";
                totaleAt = 0;
            }
            if(formulaAt.contains("STAT"))
            {
                int valoreStat = database.computeRemainingCharges(characterKey, tirabile, true, null, null, null);
                totaleAt += valoreStat;
                if(!dettaglioAt.equalsIgnoreCase("")){dettaglioAt = dettaglioAt + " + ";}
                dettaglioAt = dettaglioAt + CharacterStat.getStatLabel(this, tirabile, false) + " (" + valoreStat + ")";
            }
            if(formulaAt.contains("PROF"))
            {
                totaleAt += proficiencyBonus;
                if(!dettaglioAt.equalsIgnoreCase("")){dettaglioAt = dettaglioAt + " + ";}
                dettaglioAt = dettaglioAt + getString(R.string.proficiency) + " (" + proficiencyBonus + ")";
            }
            if(formulaAt.contains("CIRCLE"))
            {
                totaleAt += circolo;
                if(!dettaglioAt.equalsIgnoreCase("")){dettaglioAt = dettaglioAt + " + ";}
                dettaglioAt = dettaglioAt + getString(R.string.spell_level_short) + " (" + circolo + ")";
            }
            if(modificatoreAt != null && !modificatoreAt.equalsIgnoreCase("0"))
            {
                totaleAt += AppUtils.parseIntOr(0, modificatoreAt);
                if(!dettaglioAt.equalsIgnoreCase("")){dettaglioAt = dettaglioAt + " + ";}
                dettaglioAt = dettaglioAt + getString(R.string.modifier) + " (" + AppUtils.parseIntOr(0, modificatoreAt) + ")";
            }
            String[] titoli = {titoloDc, getString(R.string.spellbook_attack) + ": " + totaleAt};
            // Choices 1 and 2 match the actions that showCastingDialog switches on.
            bubbleFragment.show(this, new int[]{1, 2},
                    new int[]{R.drawable.ic_spelldc_white_48dp, R.drawable.ic_flash_on_white_48}, titoli, new String[]{dettaglioDc, dettaglioAt}, extras,
                    BubbleFragment.MODE_SPELL, location[0], location[1]);
        }
        else
        {
            showCastingDialog(1, extras);
        }
    }

    private void initViews()
    {
        spellPager = (ViewPager) findViewById(R.id.pager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        activeSpellsRecycler = (RecyclerView) findViewById(R.id.recyclerSpellAttive);
        // Two page-change listeners are added: this activity, and TabLayoutOnPageChangeListener,
        // which keeps the tab strip in step with swipes.
        pagerAdapter = new TabPagerAdapter(this, spellPager);
        spellPager.setAdapter(pagerAdapter);
        tabLayout.addOnTabSelectedListener(this);
        spellPager.addOnPageChangeListener(this);
        spellPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        instructionsFragment = (InstructionsFragment) getSupportFragmentManager().findFragmentById(R.id.instructionsContainer);
        instructionsFragment.disableAutoShow();
        // Sized for ten circles; updateSpellAdapter fills the entries during the first load.
        adapterSpells = new SpellCursorAdapter2[10];
        savedBundle = new Bundle();
    }

    private void saveSpellCast(int action, String modificatore, String nota, int tppkGr)
    {
        // Action 1 writes the DC modifier and note slots and action 2 the attack slots; any other
        // action writes nothing but still confirms and reloads.
        if(action == 1)
        {
            database.updateSpellbookModifiers(characterKey, tppkGr, modificatore, nota, null, null);
        }
        else if(action == 2)
        {
            database.updateSpellbookModifiers(characterKey, tppkGr, null, null, modificatore, nota);
        }
        AppUtils.showSnackbarShort(this, getString(R.string.save_completed), true);
        refresh();
    }

    private void savePageState()
    {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("PaginaMagie", spellPager.getCurrentItem());
        // The character key is stored with the page so onCreate restores the page only for the
        // same character.
        editor.putInt("PersonaggioPaginaMagie", characterKey);
        editor.apply();
    }

    private void unlockSpellAchievements()
    {
        AchievementsEngine.unlockWithDefaultDelay(this, R.string.achievement_id_spells_bronze);
        AchievementsEngine.incrementWithDefaultDelay(this, R.string.achievement_id_spells_silver);
        AchievementsEngine.incrementWithDefaultDelay(this, R.string.achievement_id_spells_gold);
    }

    private void addChosenSpell(int idSpell, int tppkGr)
    {
        // Edition 0 increments the spell's memory, while other editions call resetSpellMemory with
        // the group key.
        if(edition == 0)
        {
            database.incrementSpellMemory(characterKey, idSpell);
        }
        else
        {
            database.resetSpellMemory(characterKey, idSpell, tppkGr);
        }
        // Dismissing the chooser runs its listener chain, which closes every page cursor.
        chooserDialog.dismiss();
        refresh();
    }

    /**
     * On large screens with neither a bonus row nor spells, text goes to the page-wide view at
     * page/2 and the column header is blanked. Otherwise text goes to the circle's header, and on
     * large screens the page-wide view at page/2 is blanked. For example, circle 5 in the first
     * case sets title2Ids entry 2 and clears title1Ids entry 5. A bad index is swallowed.
     */
    private void setPageText(int page, String text)
    {
        ArrayList<TextView> target;
        ArrayList<TextView> other;
        int otherIndex;
        //su schermo grande le pagine sono accoppiate due a due
        if(!sbloccaImpostazioni && !hasSpells && largeScreen)
        {
            target = title2Ids;
            other = title1Ids;
            otherIndex = page;
            page = page / 2;
        }
        else
        {
            target = title1Ids;
            other = title2Ids;
            otherIndex = page / 2;
        }
        try
        {
            target.get(page).setText(text);
            if(largeScreen){other.get(otherIndex).setText("");}
        }
        catch(Exception e){}
    }

    private void addActiveSpell(int idMagia, String nomeMagia, int tppkGr, int livClasse)
    {
        database.addActiveSpell(characterKey, edition, idMagia, nomeMagia, tppkGr, livClasse);
        reloadActiveSpells();
    }

    private void removeActiveSpell(int position)
    {
        // The id is sent as text; the active strip reloads at once and the page lists 500 ms
        // later.
        database.deleteActiveSpells("" + position, true, characterKey);
        reloadActiveSpells();
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                refresh();
            }
        }, 500);
    }

    private void removeChargeOne()
    {
        // Edition 1 is skipped here, which matches the action bar hiding this item in that
        // edition.
        if(edition == 1){return;}
        ArrayList<Integer> arrayIds = new ArrayList<>();
        for(int i = 0; i < 10; i++)
        {
            // Binding is switched off on each page before its type 1 selected ids are collected;
            // the refresh at the end re-enables it.
            adapterSpells[i].setBindEnabled(false);
            arrayIds.addAll(adapterSpells[i].getIdsOf(1));
        }
        String ids = AppUtils.joinIntList(arrayIds);
        database.consumeMemory(characterKey, ids);
        AppUtils.showSnackbarShort(this, getString(R.string.spell_remove_charge_one_ok), true);
        refresh();
    }

    private void removeChargeAll()
    {
        ArrayList<Integer> arrayIds = new ArrayList<>();
        for(int i = 0; i < 10; i++)
        {
            adapterSpells[i].setBindEnabled(false);
            arrayIds.addAll(adapterSpells[i].getIdsOf(1));
        }
        String ids = AppUtils.joinIntList(arrayIds);
        // Unlike removeChargeOne, this runs in every edition.
        database.clearSpellMemory(characterKey, ids);
        AppUtils.showSnackbarShort(this, getString(R.string.spell_remove_charge_all_ok), true);
        refresh();
    }

    private void toggleStrikethrough()
    {
        // The ids must be collected before finishing the mode, because onDestroyActionMode clears
        // every page's selection.
        ArrayList<Integer> arrayIds = collectSelectedSpells();
        if(actionMode != null)
        {
            actionMode.finish();
        }
        CharacterDatabase.getInstance(this).toggleStrikethrough("LibroMagie", arrayIds);
        refresh();
    }

    private void togglePageSelection(boolean enable, int tppkGr)
    {
        if(enable)
        {
            // The guards keep repeated enable or disable events from clearing the selection and
            // reloading.
            if(savedBundle.containsKey("" + tppkGr)){return;}
            savedBundle.putBoolean("" + tppkGr, true);
        }
        else
        {
            if(!savedBundle.containsKey("" + tppkGr)){return;}
            savedBundle.remove("" + tppkGr);
        }
        clearSelection(null);
        refresh();
    }

    private void showSettingsHint(boolean show)
    {
        // Hiding dismisses the last bar shown; each call with show true creates a new snackbar.
        if(!show && settingsHintBar != null)
        {
            settingsHintBar.dismiss();
            return;
        }
        if(show)
        {
            settingsHintBar = AppUtils.showSnackbar(this, null, getString(R.string.spell_sett_hint_shortcut_settings_text), 2, 700,
                    getString(R.string.spell_sett_hint_shortcut_settings_action), ContextCompat.getColor(this, R.color.sfondoSpells),
                    new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showSpellSettings();
                }
            }, true);
        }
    }

    private void showNoClassHint(final Activity host, boolean show)
    {
        // Same pattern as the settings hint; the action opens the spellcasting rules for the given
        // host.
        if(!show && noClassHintBar != null)
        {
            noClassHintBar.dismiss();
            return;
        }
        if(show)
        {
            noClassHintBar = AppUtils.showSnackbar(host, null, getString(R.string.spell_sett_hint_no_spellcasting_class_short), 2, 700,
                    getString(R.string.menu_info), ContextCompat.getColor(this, R.color.sfondoSpells),
                    new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    SpellDetailActivity.showSpellcastingRules(host);
                }
            }, true);
        }
    }

    private boolean updateSpellAdapter(RecyclerView page, int index, Cursor cursor, int sottosezione)
    {
        // An existing adapter gets the new cursor and has binding re-enabled at once. The first
        // load creates it with its own SpellItemListener for this index and a staggered grid. The
        // return value records whether the circle has rows.
        if(adapterSpells[index] != null)
        {
            adapterSpells[index].setSelectedPosition(sottosezione);
            adapterSpells[index].swapCursor(cursor, true, true, false);
            enableSelection(adapterSpells[index], 0);
        }
        else
        {
            adapterSpells[index] = new SpellCursorAdapter2(this, cursor);
            adapterSpells[index].setAutoCollapse(false);
            adapterSpells[index].setSelectedPosition(sottosezione);
            adapterSpells[index].setListener(new SpellItemListener(this, index));
            page.setAdapter(adapterSpells[index]);
            int colonne = getResources().getInteger(R.integer.span_colonne_spells);
            page.setLayoutManager(new StaggeredGridLayoutManager(colonne, StaggeredGridLayoutManager.VERTICAL));
        }
        return cursor.getCount() > 0;
    }

    /**
     * Each circle without rows gets one text, in this order of priority. With no spellcasting
     * levels it gets the no-class text. With no rows anywhere it gets the settings hint. Otherwise
     * it gets the nothing-here symbol.
     */
    private void updateAllPages()
    {
        boolean showSettings = false;
        boolean showNoClass = false;
        for(int i = 0; i < 10; i++)
        {
            String testo;
            if(inizializzato[i])
            {
                testo = "";
            }
            else
            {
                if(!sbloccaSettings)
                {
                    setPageText(i, getString(R.string.symbol_cuteface_nothinghere) + getString(R.string.spell_sett_hint_no_spellcasting_class_long));
                    showNoClass = true;
                    continue;
                }
                if(!sbloccaMagie)
                {
                    setPageText(i, getString(R.string.symbol_cuteface_interesting) + getString(R.string.spell_sett_hint));
                    showSettings = true;
                    continue;
                }
                testo = getString(R.string.symbol_cuteface_nothinghere);
            }
            setPageText(i, testo);
        }
        showSettingsHint(showSettings);
        // The no-class snackbar only appears when the settings snackbar is off and the loader
        // found no spells.
        if(!showSettings && !hasSpells)
        {
            showNoClassHint(this, showNoClass);
        }
        else
        {
            showNoClassHint(this, false);
        }
        // With rows but no spells, the instructions card shows hint2 when the character has spells
        // in the library and a bonus row exists, and the general hint otherwise; in every other
        // case the card is hidden.
        if(sbloccaMagie && !hasSpells)
        {
            Cursor cursor = database.queryCharacterSpells(characterKey, null, "all", null, null, getSourcesClause());
            boolean found = cursor.moveToFirst();
            cursor.close();
            if(found && sbloccaImpostazioni)
            {
                instructionsFragment.showCustomHint(getString(R.string.spellbook_hint2), false, false, true);
            }
            else
            {
                instructionsFragment.showCustomHint(getString(R.string.spellbook_hint), false, true, false);
            }
        }
        else
        {
            instructionsFragment.hideCard();
        }
    }

    /**
     * A given adapter is re-enabled alone; null re-enables every existing page. A positive delay
     * posts the change to a Handler.
     */
    private void enableSelection(final SpellCursorAdapter2 adapter, int delay)
    {
        if(adapter != null)
        {
            if(delay > 0)
            {
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        adapter.setBindEnabled(true);
                    }
                }, delay);
            }
            else
            {
                adapter.setBindEnabled(true);
            }
        }
        else if(adapterSpells != null)
        {
            if(delay > 0)
            {
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        for(RecyclerEngine adapterPagina : adapterSpells)
                        {
                            if(adapterPagina != null) adapterPagina.setBindEnabled(true);
                        }
                    }
                }, delay);
            }
            else
            {
                for(RecyclerEngine adapterPagina : adapterSpells)
                {
                    if(adapterPagina != null) adapterPagina.setBindEnabled(true);
                }
            }
        }
    }

    //accesso per i listener delle pagine
    static SpellCursorAdapter2[] getSpellAdapters(SpellsActivity activity) {return activity.adapterSpells;}

    static ActionMode getActionMode(SpellsActivity activity) {return activity.actionMode;}

    static void setActionMode(SpellsActivity activity, ActionMode actionMode) {activity.actionMode = actionMode;}

    static int countSelectedFrom(SpellsActivity activity, Integer type) {return activity.countSelected(type);}

    static void removeChargeAllFrom(SpellsActivity activity) {activity.removeChargeAll();}

    static void removeChargeOneFrom(SpellsActivity activity) {activity.removeChargeOne();}

    static void shareSpellsFrom(SpellsActivity activity) {activity.shareSpells();}

    static void toggleStrikethroughFrom(SpellsActivity activity) {activity.toggleStrikethrough();}

    static void togglePageSelectionFrom(SpellsActivity activity, boolean enable, int tppkGr) {activity.togglePageSelection(enable, tppkGr);}

    static void showSpellChooserFrom(SpellsActivity activity, int tppkGr, int circolo) {activity.showSpellChooser(tppkGr, circolo);}

    static void showSpellRollFrom(SpellsActivity activity, int[] location, Bundle extras) {activity.showSpellRoll(location, extras);}

    static void openSpellFromBundleFrom(SpellsActivity activity, int idSpellbook, View card, Bundle extras, boolean fullLibrarySearch)
    {
        activity.openSpellFromBundle(idSpellbook, card, extras, fullLibrarySearch);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        configure(true, R.layout.spells_book, R.style.MioTemaIncantesimi_Scuro, this, null);
        super.onCreate(savedInstanceState);

        // initViews creates pagerAdapter, tabLayout and the adapter array that setupPages and the
        // loader need.
        initViews();
        instructionsFragment.hideCard();
        setupPages();

        //pagine delle magie
        try
        {
            //ripristina, se possibile, la pagina in cui si era
            if(settings.getInt("PersonaggioPaginaMagie", -1) == characterKey)
            {spellPager.setCurrentItem(settings.getInt("PaginaMagie", 0));onTabSelected(tabLayout.getTabAt(settings.getInt("PaginaMagie", 0)));}
        }
        catch(Exception e){}

        // Proficiency is read before refresh because the loader receives proficiencyBonus when it
        // starts.
        refreshProficiency();
        refresh();
        reloadActiveSpells();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is built in onPrepareOptionsMenu, which runs after each invalidateOptionsMenu.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        //resetta il menu vecchio
        menu.clear();
        // Edit and settings are shown only when the loader has set their flags.
        getMenuInflater().inflate(R.menu.menu_spells, menu);

        //imposta le icone-menu giuste per la situazione
        if(sbloccaModifica){menu.findItem(R.id.menu_edit).setVisible(true);}
        if(sbloccaSettings){menu.findItem(R.id.menu_spell_settings).setVisible(true);}
        AppUtils.tintMenuIcons(this, menu, false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.menu_complete_spell_list: openSpellList();break;
            case R.id.menu_edit: openSpellbookEditor();break;
            case R.id.menu_spell_settings: showSpellSettings();break;
            default:return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // This flag is read from the agg_10 extra; case 2 reads attivazAutomatica instead.
        boolean attivazAutomatica = false;
        if(data != null) attivazAutomatica = data.getBooleanExtra("agg_10", false);

        switch(requestCode)
        {
            case 3:
                switch(resultCode)
                {
                    case 1:
                        if(data != null && data.getBooleanExtra("agg_11", false))
                        {
                            AppUtils.showSnackbarLong(this, getString(R.string.edit_completed), true);
                        }
                        refresh();
                        if(attivazAutomatica){reloadActiveSpells();}
                        break;
                    case 2:
                    {
                        data.getIntExtra("id_spellbook", -1);
                        int refreshDelay = 0;
                        int notifyDelay;
                        // With automatic activation, the active strip reloads at once, the pages
                        // 500 ms later and the cast notification at 1400 ms. Without it, the pages
                        // reload on the next loop pass and the notification comes at 600 ms.
                        if(data.getBooleanExtra("attivazAutomatica", false))
                        {
                            reloadActiveSpells();
                            refreshDelay = 500;
                            notifyDelay = 1400;
                        }
                        else
                        {
                            notifyDelay = 600;
                        }
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                refreshWithReset(-1);
                            }

                        }, refreshDelay);

                        final Intent dati = data;
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                handleSpellNotification(SpellsActivity.this, dati);
                            }
                        }, notifyDelay);
                        break;
                    }
                    case 3:  //cancellata
                        AppUtils.showSnackbarLong(this, getString(R.string.delete_completed), true);
                        refresh();
                        if(attivazAutomatica){reloadActiveSpells();}
                        break;
                    // Result 5 unlocks the achievements and then falls through to the save
                    // handling of 4.
                    case 5:
                        unlockSpellAchievements();
                    case 4:
                        AppUtils.showSnackbarShort(this, getString(R.string.save_completed), true);
                        refresh();
                        if(attivazAutomatica){reloadActiveSpells();}
                        break;
                    // Result 12 always refreshes, and when automatic activation is set it falls
                    // into 10 to reload the active strip; both paths call super and return.
                    case 12:
                        refresh();
                        if(!attivazAutomatica)
                        {
                            super.onActivityResult(requestCode, resultCode, data);
                            return;
                        }
                    case 10:
                        reloadActiveSpells();
                        super.onActivityResult(requestCode, resultCode, data);
                        return;
                    default:    //nessuna modifica
                        super.onActivityResult(requestCode, resultCode, data);
                        return;
                }
                break;
            case 29:
                if(resultCode == 1)
                {
                    refresh();
                    reloadActiveSpells();
                }
                // Request 29 returns without calling super.
                return;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onRestAction(int code, Bundle extras)
    {
        refresh();
        return super.onRestAction(code, extras);
    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {spellPager.setCurrentItem(tab.getPosition(), true);}
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}
    @Override
    public void onTabReselected(TabLayout.Tab tab) {}

    public void refresh()
    {
        refreshWithReset(-1);
    }

    public void refreshWithReset(final int sottosezione)
    {
        // Finishing the mode first clears every page's selection before the cursors are replaced.
        if(actionMode != null){actionMode.finish();}

        for (int i = 0; i < 10; i++)
        {
            showLoading();
            String riga = AppUtils.appendNewline(getString(R.string.symbol_cuteface_interesting)) + getString(R.string.loading_library_title_dots);
            // The loading text goes to every page only when the previous load found no spells.
            if (!hasSpells)
            {
                setPageText(i, riga);
            }
        }
        // The flags are reset so the menu and hints show nothing unlocked until the loader
        // callback sets them again.
        sbloccaMagie = false;
        hasSpells = false;
        sbloccaModifica = false;
        sbloccaSettings = false;
        sbloccaImpostazioni = false;
        numMagie = 0;

        new SpellListLoader(asyncFragment, new ExportListener()
        {
            @Override
            public void onTaskComplete(AsyncTask task, Bundle extras, Activity communicationProvider2)
            {
                SpellListLoader loader = (SpellListLoader) task;
                hasSpells = loader.hasSpells;
                sbloccaImpostazioni = loader.hasBonusRow;
                sbloccaModifica = loader.hasPrepared;
                sbloccaMagie = loader.hasRows;
                numMagie = loader.spellCount;
                sbloccaSettings = database.hasSpellcastingLevels(characterKey);

                inizializzato = new boolean[10];
                // Replaces the page-selection set with the loader's extras, so togglePageSelection
                // works on the loaded state.
                savedBundle = loader.extras;
                tabLayout.setVisibility(View.VISIBLE);

                for (int i = 0; i < 10; i++)
                {
                    RecyclerView singlePage = tempRecycler.get(i);
                    boolean refresh = updateSpellAdapter(singlePage, i, loader.results[i], sottosezione);
                    inizializzato[i] = refresh;
                }

                // 200 ms later the current tab is selected again, which runs onTabSelected and
                // moves the pager to it.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int selected = tabLayout.getSelectedTabPosition();
                        tabLayout.getTabAt(selected).select();
                    }
                }, 200);

                invalidateOptionsMenu();
                updateAllPages();
                hideLoading();
            }
        },
        characterKey, edition, settings.getBoolean("listcontentsummary", false), proficiencyBonus, savedBundle);
    }

    @Override
    public void onResult(final int action, final Bundle b)
    {
        // hide returns the delay to wait before the casting dialog opens.
        int delay = bubbleFragment.hide();
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                showCastingDialog(action, b);
            }
        }, delay);
    }

    public void reloadActiveSpells()
    {
        Cursor cOrdineMagie = database.getOrderCursor(characterKey);
        // An empty order cursor is closed and the strip hidden; the adapter keeps its previous
        // cursor.
        if(!cOrdineMagie.moveToFirst())
        {
            cOrdineMagie.close();
            activeSpellsRecycler.setVisibility(View.GONE);
        }
        else
        {
            activeSpellsRecycler.setVisibility(View.VISIBLE);
            // The adapter and its listeners are created once; later calls only swap in the new
            // cursor.
            if(activeSpellsAdapter == null)
            {
                activeSpellsAdapter = new OngoingSpellAdapter(this, false, cOrdineMagie);
                activeSpellsAdapter.setItemListener(new InventoryItemListener()
                {
                    @Override
                    public void onItemBound(int type, View view,  RecyclerEngine.RecyclerHolder holder)
                    {
                        // Bound event type 1 removes the active spell whose adapter item id is
                        // read here.
                        if(type == 1)
                        {   //rimuove la magia attiva
                            Integer position;
                            try
                            {
                                position = (int) activeSpellsAdapter.getItemIdOf(holder);
                            }
                            catch(Exception e)
                            {
                                AppUtils.reportBug(getApplicationContext(), 26, null);
                                AppUtils.logDebug("su SpellsActivity, adapterSpellAttive onRecyclerEvent: " + e.getMessage());
                                position = null;
                            }
                            removeActiveSpell(position);
                        }
                    }

                    @Override
                    public boolean onItemLongClick(View v, RecyclerEngine.RecyclerHolder holder){return false;}

                    @Override
                    public void onItemClick(View v, final RecyclerEngine.RecyclerHolder holder)
                    {
                        if(holder.viewType != 0){return;}

                        Integer position = null; //è la posizione nella cache - e nel DB - della magia
                        Integer idMagia = null;

                        try
                        {
                            position = (int) activeSpellsAdapter.getItemIdOf(holder);
                            idMagia = holder.extras.getInt("id_magia");
                        }
                        catch(Exception e)
                        {
                            AppUtils.reportBug(getApplicationContext(), 27, null);
                            AppUtils.logDebug("su SpellsActivity, adapterSpellAttive onRecyclerClick: " + e.getMessage());
                        }

                        if(position != null && holder.viewType == 0)
                        {
                            openSpellCard(idMagia, position, holder.cardView, false);
                        }
                    }
                });
            }
            else
            {
                activeSpellsAdapter.swapCursor(cOrdineMagie, false, true, false);
            }

            // The horizontal layout manager and the adapter are attached only when missing, so
            // repeated reloads keep the scroll state.
            if(activeSpellsRecycler.getLayoutManager() == null)
            {
                final LinearLayoutManager l = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
                activeSpellsRecycler.setLayoutManager(l);
            }

            if(activeSpellsRecycler.getAdapter() == null)
            {
                activeSpellsRecycler.setAdapter(activeSpellsAdapter);
            }

        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The page is saved on every pause so the next onCreate can return to it.
        savePageState();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {}
    @Override
    public void onPageSelected(int i) {}
    /**
     * Every change in scroll state expands the app bar.
     */
    @Override
    public void onPageScrollStateChanged(int i){expandAppBar();}
    /**
     * Only proficiency is reread here; the next refresh passes the new value to the loader.
     */
    @Override
    public void onReset(){refreshProficiency();}
    @Override
    public void onUrisChanged(Uri... newUris){}
}
