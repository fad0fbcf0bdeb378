/*
 * Viewless fragment that drives a search card inside a caller-supplied root view. configureSearch
 * finds the card, box and buttons, wires click and text listeners and reports ready. Opening and
 * closing start an animation, then after its duration update the state byte and notify the
 * SearchListener. Text edits notify the SearchBarListener while enabled. enabled is cleared on
 * save-state and set again on resume or view restore. Static helpers build SQL GLOB and LIKE
 * fragments from an EditText's text.
 */
package com.lorvivan.roleplayerpages;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class SearchCardBase extends Fragment implements TextWatcher {

    /**
     * Replaces each listed letter with a bracket class of its accented and uppercase forms, so a
     * GLOB can match variants. For example "re" becomes r followed by the e class. Each regex also
     * removes literal dots adjacent to the letter.
     */
    private static String toAccentInsensitivePattern(String pattern) {
         pattern = pattern.
            replaceAll("\\.*[a\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6A\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6]\\.*","[a\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6A\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6]").
            replaceAll("\\.*[e\u00e8\u00e9\u00ea\u00ebE\u00c8\u00c9\u00ca\u00cb]\\.*","[e\u00e8\u00e9\u00ea\u00ebE\u00c8\u00c9\u00ca\u00cb]").
            replaceAll("\\.*[i\u00ec\u00ed\u00ee\u00efI\u00cc\u00cd\u00ce\u00cf]\\.*","[i\u00ec\u00ed\u00ee\u00efI\u00cc\u00cd\u00ce\u00cf]").
            replaceAll("\\.*[o\u00f2\u00f3\u00f4\u00f5\u00f6\u00f0\u00f8O\u00d2\u00d3\u00d4\u00d5\u00d6\u00d8\u0153\u0152]\\.*","[o\u00f2\u00f3\u00f4\u00f5\u00f6\u00f0\u00f8O\u00d2\u00d3\u00d4\u00d5\u00d6\u00d8\u0153\u0152]").
            replaceAll("\\.*[u\u00f9\u00fa\u00fb\u00fcU\u00d9\u00da\u00db\u00dc]\\.*","[u\u00f9\u00fa\u00fb\u00fcU\u00d9\u00da\u00db\u00dc]").
            replaceAll("\\.*[c\u00e7C\u00c7]\\.*","[c\u00e7C\u00c7]").
            replaceAll("\\.*[D\u00d0]\\.*","[D\u00d0]").
            replaceAll("\\.*[\u00dfs]\\.*","[\u00dfs]").
            replaceAll("\\.*[n\u00f1N\u00d1]\\.*","[n\u00f1N\u00d1]").
            replaceAll("\\.*[y\u00fd\u00ffY\u00dd\u0178]\\.*","[y\u00fd\u00ffY\u00dd\u0178]").
            replaceAll("\\.*[p\u00feP\u00de]\\.*","[p\u00feP\u00de]");
        // Escape glob wildcards typed by the user
        return pattern.replace("*","[*]").replace("?","[?]");
    }

    public interface SearchListener{
        public void filterByColumn(String columnName,String outputName,int sheetId,boolean force);
        public void onSearchShown(int openedSheet);
        public void onSearchHidden(int openedSheet);
    }

    public interface SearchBarListener{
        public void onReady();
        public void onQueryChanged(boolean forced,boolean hide);
    }

    private SearchListener listener;
    private SearchBarListener barListener;
    private int sheetId=-1;
    private byte state=0;
    /**
     * Gates button clicks, text callbacks and tryOpen/tryClose. It is off from save-state until
     * resume or view restore.
     */
    private boolean enabled=true;
    private boolean collapsible=false;
    /**
     * Stays -1 unless configureSearch gets another code. Only getMode reads it.
     */
    private int mode=-1;


    //UI
    public View searchCard;
    public EditText searchBox;
    private View searchButton;
    private View closeButton;
    private View rootView;


    private void closeSearch(){
        // Setting state 1 at once makes tryOpen and tryClose refuse during the animation.
        // Collapse, the hidden callback and the return to 0 wait for the animation's duration.
        state=1;
        int duration = AppUtils.animateExit(getContext(),searchCard,0);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.collapseView(getContext(),searchBox);
                listener.onSearchHidden(sheetId);
                state=0;
            }
        },duration);

    }


    private void openSearch(){
        // The keyboard, shown callback and state 2 wait until the enter animation's duration has
        // passed.
        state=1;
        int duration = AppUtils.animateEnter(getContext(),searchCard,0);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.showKeyboard(getContext(),searchBox);
                listener.onSearchShown(sheetId);
                state=2;
            }
        },duration);
    }

    private void findViews() {
        searchCard = rootView.findViewById(R.id.search_card);
        // With no search_card child, the root itself acts as the card. The search button is looked
        // up in the root, not the card.
        if (searchCard == null) searchCard = rootView;
        searchBox = searchCard.findViewById(R.id.search_box);
        closeButton = searchCard.findViewById(R.id.search_close);
        searchButton = rootView.findViewById(R.id.search_btn);
    }

    public static String buildGlobCondition(String tableName, String columnName, EditText editText,boolean onlyAnd,boolean onlyOr){
        if (AppUtils.hasNonBlankText(editText.getText().toString())){
            // Quotes are doubled for the SQL literal, and the text is lowercased before widening,
            // so the column is wrapped in LOWER. E.g. table t, column c, text "Re" gives " LOWER
            // (t.c) GLOB '*r[e…]*'".
            String query = SearchCardBase.toAccentInsensitivePattern(editText.getText().toString().replace("'","''").toLowerCase());
            // onlyAnd takes precedence over onlyOr. With neither set, the fragment starts with
            // just a space.
            return (onlyAnd?" AND LOWER (":(onlyOr?" OR LOWER (":" LOWER (")) + tableName + "." + columnName + ") GLOB '*" + query + "*'";
        }
        // Blank text gives an empty string, so the result can be appended without a check.
        return "";
    }

    public static String buildLikeCondition(String tableName, String columnName, EditText editText,boolean onlyAnd,boolean onlyOr){
        if (AppUtils.hasNonBlankText(editText.getText().toString())){
            // Unlike the GLOB form, accents go through AppUtils.removeAccents rather than being
            // widened, and case is left to LIKE.
            String query = AppUtils.removeAccents(editText.getText().toString().replace("'","''"));
            return (onlyAnd?" AND ":(onlyOr?" OR ":" ")) + tableName + "." + columnName + " LIKE '%" + query + "%'";
        }
        return "";
    }

    private void bindListeners(){
        if (closeButton!= null) closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enabled)
                    tryCloseSearch(true);
            }
        });
        if (searchButton!= null) searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enabled)
                    tryOpenSearch();
            }
        });
        if (searchBox!= null) searchBox.addTextChangedListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A restored fragment starts disabled until onViewStateRestored or onResume re-enables it.
        if (savedInstanceState !=null) disable();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The UI comes from the rootView passed to configureSearch.
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        enable();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Disabling before the save makes clicks and text edits during teardown be ignored.
        disable();
        super.onSaveInstanceState(savedInstanceState);
    }

    public boolean tryOpenSearch(){
        // getState is 0 until findViews has set a card, so opening needs configureSearch first.
        if (getState()==0 && enabled) {
            try {
                openSearch();
                return true;
            } catch (IllegalStateException e){
                searchCard.post(new Runnable() {
                    @Override
                    public void run() {
                        openSearch();
                    }
                });
                return true;
            }
        }
        return false;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        enable();
        super.onViewStateRestored(savedInstanceState);
    }

    public boolean tryCloseSearch(boolean triggerUpdate){
        if (getState()==2 && enabled){
            // With triggerUpdate set, the bar listener gets a forced, hiding query change before
            // the close animation starts.
            if (triggerUpdate) barListener.onQueryChanged(true,true);
            closeSearch();
            return true;
        }
        return false;
    }

    public void attachTo(FragmentManager fm){
        // Removes this fragment from fm, and any exception from the transaction is swallowed.
        try {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(this);
            ft.commit();
        } catch (Exception ignored){}
    }

    public int getMode(){
        return mode;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit sends an unforced, non-hiding change while enabled.
        if (enabled) barListener.onQueryChanged(false,false);
    }

    public boolean isEnabled(){
        return enabled;
    }

    public void showSearch(int sheetId, SearchListener listener, SearchBarListener barListener, View rootView,boolean collapsible){
        configureSearch(sheetId, listener, barListener, rootView,collapsible,-1);
    }

    /**
     * Sets the listeners that open, close and text edits call. barListener must be non-null
     * because onReady is called at the end.
     */
    public void configureSearch(int sheetId, SearchListener listener, SearchBarListener barListener, View rootView,boolean collapsible,int modeCode){
        this.sheetId=sheetId;
        this.listener=listener;
        this.barListener=barListener;
        this.rootView = rootView;
        this.collapsible=collapsible;
        this.mode=modeCode;
        findViews();
        bindListeners();
        this.barListener.onReady();
    }

    public void applyFilter(String searchCheck, String searchString, boolean exactMatch){
        // Forwards with this fragment's sheet id, and exactMatch is passed as the force argument.
        listener.filterByColumn(searchCheck,searchString,sheetId,exactMatch);
    }

    public void enable(){
        enabled = true;
    }

    public void disable(){
        enabled = false;
    }


    /**
     * Search Bar status<br>
     * 0: closed, 1: animating, 2:open
     * @return search bar status
     */
    public byte getState() {
        // Before a card is found, this reports closed whatever state holds.
        if (searchCard==null){
            return 0;
        }
        return state;
    }


}
