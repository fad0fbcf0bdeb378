/*
 * Abstract RecyclerView adapter that shows the rows of a database Cursor, with an optional header
 * view at adapter position 0 and an optional footer at the last position, while subclasses fill
 * each row through per-type bind hooks. Each row's type comes from the column
 * recycler_tipo_gruppo_o_figlio: a type 1 row can hide the run of following rows whose type passes
 * isGroupType, and groupRanges, groupKeys, groupIdMap and childCount record what is hidden so that
 * getItemCount and getDataPosition can map adapter positions to cursor positions. Selection keeps
 * the database ids of chosen rows, filtered through the child id lists kept in groupChildren.
 * Values typed or picked in bound widgets go into valueStore, keyed by row id and column name, and
 * the getX readers return them ahead of cursor values. init has to run before binding, because it
 * sets the cursor, id column, layout map and valueStore.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Holders send their clicks back to the adapter as its InventoryItemListener. Subclasses have to
 * implement bindDefaultSelected and may override the other empty bind hooks. Many methods move the
 * shared cursor, so a hook should read the cursor only at the row bindHolder moved it to.
 */
public abstract class RecyclerEngine extends RecyclerView.Adapter implements InventoryItemListener {

    /*
    FORMAT & DECORATOR
     */

    private boolean enabled = true;
    private FormatEngine decorator;
    /**
     * Each spacing helper reads a dimension resource in pixels and truncates it to int.
     */
    public static int getVariableSpacing(Context context){
        return (int) (context.getResources().getDimension(R.dimen.mie_dim_spaz_var_quart));
    }
    public static int getFixedSpacing(Context context){
        return (int) (context.getResources().getDimension(R.dimen.mie_dim_spaz_fissa_quart));
    }
    /**
     * The overlap comes back negative, so adding it to a spacing makes that spacing smaller.
     */
    public static int getOverlapOffset(Context context){
        return -(int) (context.getResources().getDimension(R.dimen.mie_dim_sovrapposizione_cardview));
    }
    // spaziatura variabile, ridotta della sovrapposizione delle card se richiesto
    public static int getHeaderSpacing(Context context, boolean withOverlap){
        int spacing = (int) (context.getResources().getDimension(R.dimen.mie_dim_spaz_var_quart));
        return withOverlap ? spacing + getOverlapOffset(context) : spacing;
    }


    /**
     * Resolves the theme attribute attrId to a color resource, using
     * R.color.miocol_desaturato_rosso as the fallback resource, and paints it as the card
     * background. cardView has to be a CardView, or setCardColor throws ClassCastException.
     */
    public void tintView(View cardView, int attrId){
        Context context = this.context;
        setCardColor(cardView, androidx.core.content.ContextCompat.getColor(context, AppUtils.getAttrResourceId(context, attrId, R.color.miocol_desaturato_rosso)));
    }
    public void setCardColor(View cardView, int backgroundColor){
        ((CardView)cardView).setCardBackgroundColor(backgroundColor);
    }

    public FormatEngine getDecorator() {
        return decorator;
    }

    /**
     * The decorator is only stored here and handed out by getDecorator; init creates one when it
     * is called with decorate set.
     */
    public void createDecorator(androidx.appcompat.app.AppCompatActivity activity, boolean first, boolean second, boolean third){
        decorator = new FormatEngine(activity, true, first, second, third);
    }


    /*
    GESTIONE STATO
     */

    ArrayList keptIds;
    /**
     * Replaces any earlier list. The ids are stored as boxed Integers, so isKept and getOrDefault
     * compare them by value.
     */
    public void setKeptIds(int... keptIds){
        this.keptIds = new ArrayList();
        for (int id : keptIds){
            this.keptIds.add(id);
        }
    }
    public boolean isKept(int id){
        return keptIds != null && keptIds.contains(id);
    }
    /**
     * Unlike setKeptIds, this keeps the current entries and skips ids already present, so calling
     * it twice with 5 still leaves a single 5.
     */
    public void addKeptIds(int... keptIds){
        if (this.keptIds == null){
            this.keptIds = new ArrayList();
        }
        for (int id : keptIds){
            if(!this.keptIds.contains(id)){
                this.keptIds.add(id);
            }
        }
    }
    public void removeKeptIds(int... keptIds){
        if (this.keptIds == null){
            return;
        }
        for (int id : keptIds){
            // Casting to Object boxes the int, so ArrayList.remove(Object) deletes the matching
            // value; remove(int) would delete by index instead.
            this.keptIds.remove((Object) id);
        }
    }

    /**
     * Hook called by selectItem and deselectItem after selectedIds changes, with the new number of
     * selected ids; empty by default.
     */
    public void onSelectionChanged(boolean selected, int id, int selectedCount){}



    /*
    PROPRIETA'
    */

    public boolean isStacked() {
        return stacked;
    }
    public boolean isEmpty() {
        // Counts the visible data rows, without header and footer: true when none is shown.
        return getDataItemCount() <= 0 ;
    }
    public boolean isSelectionActive(){
        return selectionActive;
    }
    public boolean isEnabled(){
        return enabled;
    }
    public Context getContext() {
        return context;
    }
    /**
     * Casts the stored context, so it throws ClassCastException when init was given a context that
     * is not an AppCompatActivity.
     */
    public androidx.appcompat.app.AppCompatActivity getActivity() {
        return (androidx.appcompat.app.AppCompatActivity) context;
    }
    public int getMaxItems() {
        return maxItems;
    }
    public Integer getHeaderId() {
        return headerId;
    }
    public Integer getFooterId() {
        return footerId;
    }
    /**
     * Shared by the whole adapter: getItemViewType, getItemId, getItemIdOf and the group methods
     * all move it, so its row position is only reliable right after the call that set it.
     */
    public Cursor cursor;
    public int maxItems = 8;
    public Context context;
    /**
     * Set by init; holds widget edits per row id and column name, which the getX readers prefer
     * over cursor values.
     */
    public KeyedBundle valueStore;
    /**
     * cellSize sets the header row's size and rowHeight the footer row's height; 0 makes the bind
     * methods leave the layout's own size.
     */
    int cellSize, rowHeight;

    public void setOverlayAnimated(boolean overlayAnimated) {
        this.overlayAnimated = overlayAnimated;
    }
    public void setSlideAnimated(boolean slideAnimated) {
        this.typeOneClickable = slideAnimated;
    }
    public void setExpandAnimated(boolean expandAnimated) {
        this.typeTwoClickable = expandAnimated;
    }
    public void setCardAnimated(boolean cardAnimated) {
        this.expandAnimated = cardAnimated;
    }
    public void setFooterAnimated(boolean footerAnimated) {
        this.footerAnimated = footerAnimated;
    }
    public void setTypeThreeAnimated(boolean animated) {
        this.typeThreeAnimated = animated;
    }
    public void setTypeFourAnimated(boolean animated) {
        this.typeFourAnimated = animated;
    }
    public void setTypeSixAnimated(boolean animated) {
        this.typeSixAnimated = animated;
    }
    public void setTypeOneHeaderClickable(boolean clickable) {
        this.typeOneHeaderClickable = clickable;
    }
    public void setTypeTwoHeaderClickable(boolean clickable) {
        this.typeTwoHeaderClickable = clickable;
    }
    public void setTypeOneSelectable(boolean selectable) {
        this.typeOneSelectable = selectable;
    }
    public void setSwipeEnabled(boolean enabled) {
        setSwipeEnabled(enabled, enabled);
    }
    public void setSwipeEnabled(boolean left, boolean right) {
        this.swipeLeftEnabled = left;
        this.swipeRightEnabled = right;
    }
    public void setBindEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    /**
     * A stacked adapter also stops reacting to clicks, because onItemClick returns early while
     * enabled is false, and bindHolder switches each row type to its other bind hook.
     */
    public void setStacked(boolean stacked, boolean notify) {
        this.stacked = stacked;
        setBindEnabled(!stacked);
        if (notify) {
            notifyChange();
        }
    }
    public void setCellSize(int cellSize) {
        this.cellSize = cellSize;
    }
    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }

    /**
     * When true, collapseGroupOf and toggleGroup first call expandAll(false), which hides every
     * group before the chosen one is shown again.
     */
    public void setAutoCollapse(boolean flag) { this.collapseOnRefresh = flag;  }

    /**
     * The span count is needed because attachMargins adds the margin listener only when spanCount
     * is above 1.
     */
    public void enableMarginLast(int spanCount) {
        marginLast = true;
        setSpanCount(spanCount);
    }

    /**
     * animated decides in bindHolder whether the footer (view type 9) spans the full width of a
     * staggered grid.
     */
    public void enableFooter(boolean animated) {
        footerEnabled = true;
        footerAnimated = animated;
    }

    public void enableHeader(boolean animated) {
        enableHeader(animated, false);
    }

    /**
     * The header takes adapter position 0, and getDataPosition subtracts one for it. animated goes
     * through setCardAnimated, which bindHolder reads for full span of type 8; withOverlap sets
     * the header size to the variable spacing minus the card overlap.
     */
    public void enableHeader(boolean animated, boolean withOverlap) {
        headerEnabled = true;
        setCardAnimated(animated);
        if (withOverlap) {
            setCellSize(getHeaderSpacing(context, withOverlap));
        }
    }

    public void disableHeader() {
        headerEnabled = false;
    }

    public void setFooterEnabled(boolean enabled) {
        footerEnabled = enabled;
    }


    /*
     *
     * PROPRIETA' PRIVATE
     *
     */

    // Per opzione selector
    private boolean collapseOnRefresh = false;
    /**
     * headerId and footerId are only returned by their getters here.
     */
    private Integer headerId = null;
    private Integer footerId = null;
    /**
     * Database ids of the selected rows; null while selection is off. It may be the caller's own
     * list, because setSelectionFilters stores it as given.
     */
    private ArrayList selectedIds;
    /**
     * Filled by selectItem: for each child id of a selected row, the key "childId" lists the
     * selected rows carrying that child id.
     */
    private Bundle selectedByChild; // per ogni id criterio, gli id selezionati che lo soddisfano
    /**
     * includedIds and excludedIds are replaced by every setSelectionFilters call and emptied by
     * clearSelection; toggleSelection checks a row against both.
     */
    private ArrayList includedIds;
    private ArrayList excludedIds;
    private boolean selectionActive = false;
    private String idColumn;
    private boolean stacked = false;
    /**
     * Maps the string form of a view type to a layout resource id, read by inflateLayout; init
     * replaces it with the caller's values.
     */
    private ContentValues columnValues = new ContentValues();
    /**
     * Cursor positions of hidden groups, sorted ascending by rebuildGroupKeys; getDataPosition
     * walks them in order.
     */
    private Integer[] groupKeys = new Integer[0];
    /**
     * groupIdMap maps a group row's database id to its cursor position, groupRanges maps that
     * position to {start, exclusiveEnd}, and groupCounts maps it to the number of rows hidden.
     */
    private HashMap groupIdMap = new HashMap();
    private HashMap groupRanges = new HashMap();
    private HashMap groupCounts = new HashMap();
    /**
     * Total number of cursor rows currently hidden inside groups; getItemCount subtracts it from
     * the cursor count.
     */
    private int childCount = 0;

    // Per opzione slide - spacer-filler
    private boolean headerEnabled = false;
    private boolean footerEnabled = false;

    // Per opzione margini
    private int spanCount = 0;
    private boolean marginFirst = false;
    private boolean marginLast = false;

    // Per opzione animazione e bindType*
    private boolean typeDefaultAnimated = false;
    private boolean typeThreeAnimated = false;
    private boolean typeFourAnimated = false;
    private boolean typeFiveAnimated = false;
    private boolean typeSixAnimated = false;
    /**
     * typeOneClickable and typeTwoClickable are read in bindHolder for full span of types 1 and 2;
     * expandAnimated does the same for the header type 8.
     */
    private boolean typeOneClickable = true;
    private boolean typeTwoClickable = true;
    private boolean expandAnimated = true;
    private boolean footerAnimated = true;
    /**
     * When true, bindHolder skips updating a type 1 row's rotator.
     */
    private boolean overlayAnimated=false;
    /**
     * The swipe flags only feed the full-span choice for type 7 rows in bindHolder.
     */
    private boolean swipeLeftEnabled = true;
    private boolean swipeRightEnabled = true;

    // Per identificare righe di tipo selezionabile o meno
    private boolean typeOneSelectable = true;
    private boolean typeOneHeaderClickable = true;
    private boolean typeTwoHeaderClickable = true;

    // Per opzione animazione icone
    private int animDelay = 0;

    /*
     *
     * RECYCLER HOLDER
     *
     */


    public static abstract class RecyclerHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        /**
         * Created on first putExtraInt or putExtraString; while it is null, the getters return the
         * default or null.
         */
        Bundle extras;
        public View itemView;
        int viewType;
        private InventoryItemListener engine;
        /**
         * The margins are captured from the layout params at construction, so the margin listener
         * always starts from the layout's own values and not from values it already changed on an
         * earlier attach.
         */
        private int leftMargin;
        private int rightMargin;
        private HashMap clickListeners;
        private HashMap namedClickListeners;
        private HashMap seekListeners;
        private HashMap textWatchers;
        private HashMap touchListeners;
        private View[] itemViews;
        private View[] viewArray;
        private TextView[] textViews;
        public RecyclerSelector selector;
        public RecyclerRotator rotator;
        // The row's card (R.id.card), or the row itself when it has none.
        public View cardView;

        public void setNamedClickListener(String name, View.OnClickListener cl){
            if(namedClickListeners == null){
                namedClickListeners = new HashMap();
            }
             // A later call with the same name replaces the earlier listener.
             namedClickListeners.put(name, cl);

        }

        public void setPositionClickListener(int position, View.OnClickListener cl){
            if(clickListeners == null){
                clickListeners = new HashMap();
            }
            clickListeners.put(position, cl);
        }

        public void setSeekListener(String name, SeekBar.OnSeekBarChangeListener sl){
            if(seekListeners == null){
                seekListeners = new HashMap();
            }
            seekListeners.put(name, sl);

        }

        public void setTextWatcher(String name, TextWatcher tw){
            if(textWatchers == null){
                textWatchers = new HashMap();
            }
            textWatchers.put(name, tw);
        }

        /**
         * Key built from both ids, for example down 3 and up 4 give "down3up4", so
         * getTouchListener has to be called with the same pair.
         */
        public void setTouchListener(int down, int up, View.OnTouchListener ol){
            if(touchListeners == null){
                touchListeners = new HashMap();
            }
            touchListeners.put("down"+down + "up"+ up, ol);
        }

        public void setViews(View[] editTextViews, TextView[] textViews, View[] checkBoxViews){
            this.itemViews = editTextViews;
            this.textViews = textViews;
            this.viewArray = checkBoxViews;
        }

        /**
         * Both delegate to the adapter from getBindingAdapter, which has to be a RecyclerEngine or
         * the cast throws.
         */
        public void addChildren(int... ids) { ((RecyclerEngine) getBindingAdapter()).addChildIdsOf(this, ids); }
        public boolean containsChildren(int... ids) { return ((RecyclerEngine) getBindingAdapter()).containsAllChildren(this, ids); }

        public View.OnClickListener getNamedClickListener(String name) {
            return namedClickListeners == null ? null : (View.OnClickListener) namedClickListeners.get(name);
        }

        public View.OnClickListener getPositionClickListener(Integer position) {
            return clickListeners == null ? null : (View.OnClickListener) clickListeners.get(position);
        }

        /**
         * Gives null when the listener is not a RecyclerEngine or the call fails, since any
         * exception is caught.
         */
        public Context getContext() {
            try {
                return ((RecyclerEngine)engine).getContext();
            }catch (Exception e){
                return null;
            }
        }

        public InventoryItemListener getEngine() {
            return engine;
        }

        public SeekBar.OnSeekBarChangeListener getSeekListener(String name) {
            return seekListeners == null ? null : (SeekBar.OnSeekBarChangeListener) seekListeners.get(name);
        }

        public TextWatcher getTextWatcher(String name) {
            return textWatchers == null ? null : (TextWatcher) textWatchers.get(name);
        }

        public View.OnTouchListener getTouchListener(int down, int up) {
            return touchListeners == null ? null : (View.OnTouchListener) touchListeners.get("down"+down + "up"+ up);
        }

        public int getExtraInt(String key, int defaultValue) {
            return extras == null ? defaultValue : extras.getInt(key, defaultValue);
        }

        public String getExtraString(String key) {
            return extras == null ? null : extras.getString(key);
        }

        public void putExtraInt(String key, int value){
            if(extras ==null){
                extras = new Bundle();
            }
            extras.putInt(key, value);
        }

        public void putExtraString(String key, String value){
            if(extras ==null){
                extras = new Bundle();
            }
            extras.putString(key, value);
        }

        /**
         * itemView has to carry MarginLayoutParams, as it does when inflated with a parent, or the
         * margin reads throw ClassCastException. The card lookup falls back to the row itself.
         */
        public RecyclerHolder(View itemView, InventoryItemListener act, int viewType, boolean headerClickable, boolean footerClickable) {
            super(itemView);
            this.itemView = itemView;
            this.leftMargin = ((ViewGroup.MarginLayoutParams)itemView.getLayoutParams()).leftMargin;
            this.rightMargin = ((ViewGroup.MarginLayoutParams)itemView.getLayoutParams()).rightMargin;
            this.viewType = viewType;
            this.engine = act;
            this.selector = itemView.findViewById(R.id.recycler_selector);
            this.rotator = itemView.findViewById(R.id.recycler_rotator);
            View card = itemView.findViewById(R.id.card);
            this.cardView = card != null ? card : itemView;
            // Type 7 rows get no click listeners; type 8 gets them only when headerClickable and
            // type 9 only when footerClickable. For example, a type 8 row with headerClickable
            // false ignores taps, while a type 3 row always gets both listeners.
            if (viewType != 7 && !(viewType == 8 && !headerClickable) && !(viewType == 9 && !footerClickable)) {
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }
            this.setViews(null,null, new View[]{ itemView});
        }

        @Override
        public void onClick(View view) {
            // Routed to the adapter, whose onItemClick toggles groups or selection depending on
            // row type.
            engine.onItemClick(view, this);
        }

        @Override
        public boolean onLongClick(View view) {
            return engine.onItemLongClick(view, this);
        }
    }

    /*
     *
     * METODI PUBLIC
     *
     */

    /*
    INFILINGGIO
    */

    public static void bindClick(View view, int itemId, RecyclerHolder holder) {
        if (view == null) {
            return;
        }
        View.OnClickListener fixedListener = holder.getPositionClickListener(itemId);
        if (fixedListener == null) {
            fixedListener = new View.OnClickListener() {
                @Override public void onClick(View clicked) {
                    holder.getEngine().onItemBound(itemId, holder.itemView, holder);
                }
            };
        }
        view.setOnClickListener(fixedListener);
        holder.setPositionClickListener(itemId, fixedListener);
    }

    // notifica downId alla pressione e upId al rilascio/annullamento
    public static void bindTouch(View view, int downId, int upId, RecyclerHolder holder) {
        View.OnTouchListener fixedListener = holder.getTouchListener(downId, upId);
        if (fixedListener == null) {
            fixedListener = new View.OnTouchListener() {
                @Override public boolean onTouch(View touched, MotionEvent event) {
                    int action = event.getAction();
                    int itemId;
                    if (action == MotionEvent.ACTION_DOWN) {
                        itemId = downId;
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) {
                        itemId = upId;
                    } else {
                        return false;
                    }
                    holder.getEngine().onItemBound(itemId, holder.itemView, holder);
                    return true;
                }
            };
        }
        view.setOnTouchListener(fixedListener);
        holder.setTouchListener(downId, upId, fixedListener);
    }

    /**
     * Creates an ItemTouchHelper around the callback, attaches it to the list and returns it;
     * setupTouchHelper only forwards to this.
     */
    public static androidx.recyclerview.widget.ItemTouchHelper attachTouchHelper(RecyclerView recyclerView, ListTouchCallback callback) {
        androidx.recyclerview.widget.ItemTouchHelper touchHelper = new androidx.recyclerview.widget.ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
        return touchHelper;
    }

    public androidx.recyclerview.widget.ItemTouchHelper setupTouchHelper(RecyclerView recyclerView, ListTouchCallback callback) {
        return attachTouchHelper(recyclerView, callback);
    }

    /**
     * One watcher is made per name for each holder. On each change it looks up the holder's
     * current row id, so a recycled holder writes to the row it shows now, and stores the text, or
     * with asInt the value from AppUtils.parseIntOr, under that id and name. Any failure, such as
     * an unbound holder, is swallowed and nothing is stored.
     */
    public void bindEditText(EditText editText, String name, Integer itemId, RecyclerHolder holder, boolean asInt) {
        TextWatcher tw = holder.getTextWatcher(name);
        if (tw == null) {
            tw = new TextWatcher(){
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        if(asInt){
                            valueStore.putInt((int)getItemIdOf(holder), name, AppUtils.parseIntOr(0, s.toString()));

                        }else {
                            valueStore.putString((int)getItemIdOf(holder), name, s.toString());
                        }
                        if(itemId != null){
                            holder.getEngine().onItemBound(itemId, holder.itemView, holder);
                        }
                    }catch (Exception e){
                        }
                }
                @Override
                public void afterTextChanged(Editable s) {

                }};
            holder.setTextWatcher(name, tw);
        }
        editText.addTextChangedListener(tw);
    }

    public void bindEditTextByColumn(EditText editText, RecyclerHolder holder, int columnIndex){
        String name = cursor.getColumnName(columnIndex);
        unbindEditText(editText, holder, name);
    }

    /**
     * Removes the watcher kept under name, so text set after this is not written to valueStore
     * until bindEditText adds the watcher again.
     */
    public void unbindEditText(EditText editText, RecyclerHolder holder, String name) {
        editText.removeTextChangedListener(holder.getTextWatcher(name));
    }

    /**
     * A click first reports itemId, when given, and then stores the image view's tag text under
     * the row id and name. A view with no tag throws inside the try, so nothing is stored. The
     * listener keeps the ImageView passed on its first bind.
     */
    public void bindImageView(ImageView imageView, String name, Integer itemId, RecyclerHolder holder){
        View.OnClickListener fixedListener = holder.getNamedClickListener(name);
        if(fixedListener == null){
            fixedListener = new View.OnClickListener() {
                @Override public void onClick(View view) {
                    try {
                        if(itemId != null){
                            holder.getEngine().onItemBound(itemId, holder.itemView, holder);
                        }
                        valueStore.putString((int)getItemIdOf(holder), name, imageView.getTag().toString());
                    }catch (Exception e) {
                    }
                }
            };
            holder.setNamedClickListener(name, fixedListener);
        }
        imageView.setOnClickListener(fixedListener);
    }

    public void bindSeekBar(SeekBar seekBar, String name,  Integer itemId, RecyclerHolder holder) {
        SeekBar.OnSeekBarChangeListener fixedListener = holder.getSeekListener(name);
        if(fixedListener == null){
            fixedListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Progress set by code, for example while binding a stored value, is ignored
                    // so it does not overwrite valueStore.
                    if(!fromUser){
                        return;
                    }
                    try {
                        valueStore.putInt((int)getItemIdOf(holder), name, seekBar.getProgress());
                        if(itemId != null){
                            holder.getEngine().onItemBound(itemId, holder.itemView, holder);
                        }

                    }catch (Exception e){
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar bar) {}
                @Override
                public void onStopTrackingTouch(SeekBar bar) {}
            };
            holder.setSeekListener(name, fixedListener);
        }

        seekBar.setOnSeekBarChangeListener(fixedListener);
    }

    /**
     * The cache key adds intValue, so several boxes sharing one column, such as "size_1" and
     * "size_2", each keep their own listener. With asInt a click stores intValue, which suits
     * radio-style choices; otherwise it stores the box's checked state.
     */
    public void bindCheckBox(CompoundButton checkBox, String name,  Integer itemId, RecyclerHolder holder, boolean asInt, int intValue) {
        View.OnClickListener fixedListener = holder.getNamedClickListener(name+ "_"+intValue);
        if(fixedListener == null){
            fixedListener = new View.OnClickListener() {
                @Override public void onClick(View view) {
                    try {
                        if(asInt){
                            valueStore.putInt((int)getItemIdOf(holder), name, intValue);
                        }else {
                            valueStore.putBoolean((int)getItemIdOf(holder), name, checkBox.isChecked());
                        }
                        if(itemId != null){
                            holder.getEngine().onItemBound(itemId, holder.itemView, holder);
                        }
                    }catch (Exception e) {
                    }
                }
            };
            holder.setNamedClickListener(name+ "_"+intValue, fixedListener);
        }

        checkBox.setOnClickListener(fixedListener);
    }

    // i valori modificati nel valueStore hanno precedenza su quelli del cursore
    public int getInt(int position, RecyclerHolder holder, boolean byName){
        if(byName){
            try {
                int id = (int)getItemIdOf(holder);
                String columnName = cursor.getColumnName(position);
                if (valueStore.hasKey(id, columnName)) {
                    return valueStore.getInt(id, columnName);
                }
                return cursor.getInt(position);
            }catch (Exception e){
            }
        }
        return cursor.getInt(position);
    }
    /**
     * Like getInt, but every failure returns defaultValue. For example, getIntOrByName with an
     * unknown column gets index -1, and the cursor read on -1 fails, giving defaultValue.
     */
    public int getIntOr(int position, RecyclerHolder holder, boolean byName, int defaultValue){
        if(!byName){
            try {
                return cursor.getInt(position);
            }catch (Exception e){
                return defaultValue;
            }
        }
        try {
            int id = (int)getItemIdOf(holder);
            String columnName = cursor.getColumnName(position);
            if (valueStore.hasKey(id, columnName)) {
                return valueStore.getInt(id, columnName);
            }
        }catch (Exception e){
            try {
                return cursor.getInt(position);
            }catch (Exception e2){
                return defaultValue;
            }
        }
        try {
            return cursor.getInt(position);
        }catch (Exception e){
            return defaultValue;
        }
    }
    public long getLong(int position, RecyclerHolder holder, boolean byName){
        if(byName){
            try {
                int id = (int)getItemIdOf(holder);
                String columnName = cursor.getColumnName(position);
                if (valueStore.hasKey(id, columnName)) {
                    return valueStore.getLong(id, columnName);
                }
                return cursor.getLong(position);
            }catch (Exception e){
            }
        }
        return cursor.getLong(position);
    }
    /**
     * A stored edit is read through valueStore.getNumber, with isInt passed along; otherwise the
     * column is read as a double.
     */
    public Double getDouble(int position, RecyclerHolder holder, boolean byName, boolean isInt){
        if(byName){
            try {
                int id = (int)getItemIdOf(holder);
                String columnName = cursor.getColumnName(position);
                if (valueStore.hasKey(id, columnName)) {
                    return valueStore.getNumber(id, columnName, isInt);
                }
                return cursor.getDouble(position);
            }catch (Exception e){
            }
        }
        return cursor.getDouble(position);
    }
    public String getString(int position, RecyclerHolder holder, boolean byName) {
        if (byName) {
            try {
                int id = (int) getItemIdOf(holder);
                String columnName = cursor.getColumnName(position);
                if (valueStore.hasKey(id, columnName)) {
                    return valueStore.getString(id, columnName);
                }
                return cursor.getString(position);
            } catch (Exception e) {
            }
        }
        return cursor.getString(position);
    }
    /**
     * Cursor text counts as true only when it equals "TRUE" in any case: "true" gives true, while
     * "1" or null give false.
     */
    public boolean getBoolean(int position, RecyclerHolder holder, boolean byName){
        if(byName){
            try {
                int id = (int)getItemIdOf(holder);
                String columnName = cursor.getColumnName(position);
                if (valueStore.hasKey(id, columnName)) {
                    return valueStore.getBoolean(id, columnName);
                }
                return cursor.getString(position) != null && cursor.getString(position).equalsIgnoreCase("TRUE");
            }catch (Exception e){
                return cursor.getString(position) != null && cursor.getString(position).equalsIgnoreCase("TRUE");
            }
        }else {
            return cursor.getString(position) != null && cursor.getString(position).equalsIgnoreCase("TRUE");
        }
    }

    /**
     * The ByName variants look the column up with getColumnIndex, which gives -1 for an unknown
     * name.
     */
    public int getIntByName(String name, RecyclerHolder holder, boolean set){
        return getInt(cursor.getColumnIndex(name), holder, set);
    }
    public int getIntOrByName(String name, RecyclerHolder holder, boolean byName, int defaultValue){
        return getIntOr(cursor.getColumnIndex(name), holder, byName, defaultValue);
    }
    public String getStringByName(String name, RecyclerHolder holder, boolean flag) {
        return getString(cursor.getColumnIndex(name), holder, flag);
    }
    public boolean getBooleanByName(String name, RecyclerHolder holder, boolean set){
        return getBoolean(cursor.getColumnIndex(name), holder, set);
    }
    /**
     * Returns the kept id at list index position; a null list, an index out of range or a bad cast
     * gives defValue.
     */
    public int getOrDefault(int position, int defValue){
        int value  = defValue;
        try {
            value = (int) keptIds.get(position);
        }catch (Exception e){
            value  = defValue;
        }
        return value;
    }

    public void clearTouch(View view){
        view.setOnTouchListener(null);
    }



    /*
    GRUPPI ED EVIDENZIATORI
     */

    public boolean containsAnyOf(int groupPosition, ArrayList soddisfaCriteriLC){
        if(soddisfaCriteriLC == null){
            return false;
        }

        // toArray into Integer[] needs the list to hold only Integers, or it throws
        // ArrayStoreException.
        return containsAnyOfVarargs(groupPosition, (Integer[]) soddisfaCriteriLC.toArray(new Integer[soddisfaCriteriLC.size()]));
    }

    public boolean containsAnyOfVarargs(int groupPosition, Integer... criteri){
        if(criteri == null){
            return false;
        }

        // A group with no stored child ids matches nothing, whatever ids are asked for.
        ArrayList childs = getChildIds(groupPosition);
        if(childs == null || childs.size()==0){
            return false;
        }

        for (int criterio : criteri) {
            if (childs.contains(criterio)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Every id has to be present. For a group with children [4, 7], (4, 7) gives true and (4, 9)
     * gives false. With no ids passed it is true only if the group has any children.
     */
    public boolean containsAllOf(int groupPosition, int... criteri){
        if(criteri == null){
            return false;
        }

        ArrayList childs = getChildIds(groupPosition);
        if(childs == null || childs.size()==0){
            return false;
        }

        for (int criterio : criteri) {
            if (!childs.contains(criterio)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Any failure, such as an unbound holder, answers false.
     */
    public boolean containsAllChildren(RecyclerHolder holder, int... criteri){
        try{
            return containsAllOf((int) getItemIdOf(holder), criteri);
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Selection is cleared in every case, but the list is only notified when resetSelection is
     * set. keepCache false also drops stored widget edits.
     */
    public void swapCursor(Cursor newCursor, boolean keepGroups, boolean resetSelection, boolean keepCache){
        clearSelection(false);
        ArrayList oldKeys = null;
        // Ids of hidden groups are copied before clearAll empties groupIdMap, and only when groups
        // are to be kept, ids are stable and something is hidden.
        if (keepGroups && hasStableIds() && cursor != null && childCount>0){
            oldKeys =  new ArrayList(groupIdMap.keySet());
        }
        if (!keepCache){
            clearCache();
        }
        clearAll();
        cursor = newCursor;
        // On the new cursor, each type 1 row whose id was hidden before is hidden again, and pos
        // jumps over the rows it just hid. Group state is found again by id, since cursor
        // positions may differ.
        if (cursor != null && keepGroups && hasStableIds() && cursor.moveToFirst() && oldKeys!=null && oldKeys.size()>0) {
            int idIndex = cursor.getColumnIndex(idColumn);
            int typeIndex = cursor.getColumnIndex("recycler_tipo_gruppo_o_figlio");
            int id;
            for (int pos=0; pos<cursor.getCount(); pos++){
                cursor.moveToPosition(pos);
                id = cursor.getInt(idIndex);
                if (cursor.getInt(typeIndex) == 1 && oldKeys.contains(id)){
                    pos+=expandGroupAt(pos, false);
                }
            }
            // Keys are rebuilt once here, because expandGroupAt was called with refresh false.
            rebuildGroupKeys();
        }
        if (resetSelection){
            notifyChange();
        }
    }
    public void clearCache() { valueStore.clear();    }
    public void persistValues(Bundle fixedBundle) {
        valueStore.setBundle(fixedBundle);
    }
    public Bundle getStateBundle(){
        return valueStore.getBundle();
    }
    /**
     * Resets all group bookkeeping, so every row of the cursor counts as visible again.
     */
    public void clearAll() {
        groupKeys = new Integer[0];
        groupRanges.clear();
        groupIdMap.clear();
        groupCounts.clear();
        childCount = 0;
    }
    /**
     * Saves group ranges, the id-to-position map, the sorted keys and the hidden total under fixed
     * keys; groupCounts is not included. restoreState reads the same keys.
     */
    public Bundle saveState() {
        Bundle stateBundle = new Bundle();
        stateBundle.putSerializable("coppie", groupRanges);
        stateBundle.putSerializable("idCompressi", groupIdMap);
        stateBundle.putSerializable("keyset", groupKeys);
        stateBundle.putInt("tot", childCount);
        return stateBundle;
    }
    /**
     * A missing entry keeps the current value, except the hidden total, which falls back to 0. The
     * saved positions only make sense for a cursor with the same rows.
     */
    public void restoreState(Bundle fixedBundle) {
        if(fixedBundle == null){
            return;
        }
        HashMap coppie = (HashMap)fixedBundle.getSerializable("coppie");
        HashMap idCompressi = (HashMap) fixedBundle.getSerializable("idCompressi");
        Integer[] keyset = (Integer[]) fixedBundle.getSerializable("keyset");
        int tot = fixedBundle.getInt("tot", 0);
        if (coppie != null) {this.groupRanges = coppie;}
        if (idCompressi != null) {this.groupIdMap = idCompressi;}
        if (keyset != null) {this.groupKeys = keyset;}

        this.childCount = tot;
    }
    /**
     * Walks cursor rows from start and shows each hidden type 1 group found, skipping the rows it
     * just showed. With onlyOne it stops at the next type 2 row after start; it also stops once
     * nothing is hidden.
     */
    private void collapseGroupsFrom(int start, boolean onlyOne, boolean resetAdapter){
        if (cursor == null || cursor.isClosed() || !cursor.moveToFirst() || childCount==0 || cursor.getColumnIndex("recycler_tipo_gruppo_o_figlio") == -1){
            return;
        }
        int tipo;
        for (int pos=start; pos<cursor.getCount(); pos++){
            cursor.moveToPosition(pos);
            tipo = cursor.getInt(cursor.getColumnIndex("recycler_tipo_gruppo_o_figlio"));
            if (tipo == 1) {
                if(groupRanges.containsKey(pos)){
                    pos += collapseGroupAt(pos, false);
                }
            }else if (tipo == 2){
                // Example: a type 2 row at 0, groups at 1 and 5 and a type 2 row at 9; starting at
                // 0 with onlyOne handles 1 and 5 and stops at 9.
                if (pos!=start && onlyOne){
                    pos = cursor.getCount();
                }
            }
            if (childCount==0){
                pos = cursor.getCount();
            }
        }
        rebuildGroupKeys();
        if (resetAdapter) {
            notifyChange();
        }
    }
    /**
     * Walks cursor rows from start and hides each type 1 group whose id is not in idsEscludenti
     * and, when idsRichiesti is given, is in it. A group already hidden is stepped over by its
     * hidden count. onlyOne stops at the next type 2 row, as in collapseGroupsFrom.
     */
    private void expandGroupsFrom(int start, boolean onlyOne, boolean resetAdapter, ArrayList idsEscludenti, ArrayList idsRichiesti){
        if (cursor == null || cursor.isClosed() || !cursor.moveToFirst() || cursor.getColumnIndex("recycler_tipo_gruppo_o_figlio") == -1){
            return;
        }
        int tipo;
        for (int pos=start; pos<cursor.getCount(); pos++){
            cursor.moveToPosition(pos);
            tipo = cursor.getInt(cursor.getColumnIndex("recycler_tipo_gruppo_o_figlio"));
            if (tipo == 1) {
                int id = cursor.getInt(cursor.getColumnIndex(idColumn));
                if(groupRanges.containsKey(pos)){
                    // For a range {2, 6} this adds 3, so the loop's increment lands on cursor row
                    // 6, just past the hidden rows.
                    pos+= ((int[])groupRanges.get(pos))[1] - ((int[])groupRanges.get(pos))[0] -1;
                }else if((idsEscludenti==null || !idsEscludenti.contains(id)) && (idsRichiesti == null || idsRichiesti.contains(id))){
                        pos += expandGroupAt(pos, false);

                }
            }else if (tipo == 2){
                if (pos!=start && onlyOne){
                    pos = cursor.getCount();
                }
            }
        }
        rebuildGroupKeys();
        if(resetAdapter){
            notifyChange();
        }
    }
    public void toggleGroupOfHolder(RecyclerHolder holder) {
        toggleGroupOf(holder);
    }
    /**
     * Scans the whole cursor but hides only the group row with this id.
     */
    public void expandGroupById(int id, boolean resetAdapter) {
        ArrayList<Integer> soddisfaCriteri = new ArrayList<>();
        soddisfaCriteri.add(id);
        expandGroupsFrom(0, false, resetAdapter, null, soddisfaCriteri);
    }

    public void expandAll(boolean resetAdapter){
        expandGroupsFrom(0, false, resetAdapter, null, null);
    }

    /**
     * Hides every group whose id is not listed.
     */
    public void expandGroupsExcept(boolean resetAdapter, int... criteri){
        ArrayList<Integer> soddisfaCriteri = new ArrayList<>(criteri.length);
        for (int criterio : criteri){
            soddisfaCriteri.add(criterio);
        }
        expandGroupsFrom(0, false, resetAdapter, soddisfaCriteri, null);
    }

    public void replaceChildIdsOf(RecyclerHolder holder, int... childIds){
        try {
            replaceChildIds((int) getItemIdOf(holder), childIds);
        }catch (Exception e){
            AppUtils.logDebug("Catch su RecyclerEngine.replaceChildSoddisfaCriteri: " + e.getMessage());
        }
    }

    public void addChildIdsOf(RecyclerHolder holder, int... childIds){
        try {
            addChildIds((int) getItemIdOf(holder), childIds);
        }catch (Exception e){
            AppUtils.logDebug("Catch su RecyclerEngine.addChildSoddisfaCriteri: " + e.getMessage());
        }
    }

    /**
     * Stores the ids under the string key of groupId, so replaceChildIds(12, 3, 5) puts [3, 5]
     * under "12". A null array removes the entry.
     */
    public void replaceChildIds(int groupId, int... childIds){
        if(childIds != null){
            ArrayList<Integer> result = new ArrayList(childIds.length);
            for (int child : childIds){
                result.add(child);
            }

            if(groupChildren == null){
                groupChildren = new Bundle();
            }
            groupChildren.putIntegerArrayList("" + groupId, result);
        }else {
            if(groupChildren != null && groupChildren.containsKey("" + groupId)){
                groupChildren.remove("" + groupId);
            }
        }
    }

    /**
     * Appends to the list already stored without checking duplicates, so adding 3 to [3] gives [3,
     * 3].
     */
    public void addChildIds(int groupId, int... childIds){
        if(childIds != null){
            ArrayList<Integer> result = getChildIds(groupId);
            if(result == null){
                result = new ArrayList<>(childIds.length);
            }
            for (int child : childIds){
                result.add(child);
            }

            if(groupChildren == null){
                groupChildren = new Bundle();
            }
            groupChildren.putIntegerArrayList("" + groupId, result);
        }
    }

    private ArrayList getChildIds(int groupId){
        if(groupChildren != null && groupChildren.containsKey("" + groupId)){
            return groupChildren.getIntegerArrayList("" + groupId);
        }
        return null;
    }

    // senza childIds rimuove l'intera voce del gruppo
    private void removeChildIds(int groupId, int... childIds){
        ArrayList result = getChildIds(groupId);
        if(result == null || result.size() == 0){
            return;
        }
        if(childIds != null && childIds.length != 0){
            for (int child : childIds){
                // Integer.valueOf makes remove delete the value and not the element at that index.
                result.remove(Integer.valueOf(child));
            }
            if(result.size() > 0){
                groupChildren.putIntegerArrayList("" + groupId, result);
            }else {
                groupChildren.remove("" + groupId);
            }
            return;
        }
        groupChildren.remove("" + groupId);
    }

    public void removeChildIdsFrom(RecyclerHolder holder, int... childIds){
        try {
            removeChildIds((int) getItemIdOf(holder), childIds);
        }catch (Exception e){
        }
    }

    /**
     * bindHolder calls this on every bind, so child ids have to be added again by the bind hooks,
     * for example through holder.addChildren.
     */
    public void clearChildren(RecyclerHolder holder) {
         try {
            removeChildIds((int) getItemIdOf(holder));
        }catch (Exception e){
        }
    }

    /**
     * Child id lists keyed by the string of a row's database id; read by the contains checks, the
     * selection filters and selectItem.
     */
    private Bundle groupChildren;




    /*
    SELEZIONE MASS CLICK
    */

    public boolean isNotMartedFiltered(int idDatabase){
        return !containsAnyOf(idDatabase, includedIds);
    }

    /**
     * True when none of the row's child ids is in excludedIds; an empty or null list gives true.
     */
    public boolean isNotExcluded(int idDatabase){
        return !containsAnyOf(idDatabase, excludedIds);
    }

    public void setSelectionWithExcluded(RecyclerHolder holder, ArrayList selectedIds, int... excludedIds){
        setSelectionFilters(selectedIds, holder,null, excludedIds);
    }
    public void setSelectionWithIncluded(RecyclerHolder holder, ArrayList selectedIds, int... includedIds){
        setSelectionFilters(selectedIds, holder, includedIds,null);
    }
    public void setSelection(RecyclerHolder holder, ArrayList selectedIds){
        setSelectionFilters(selectedIds, holder, null, null);
    }
    /**
     * Turns selection on and replaces both filter lists. A non-null holder has its row toggled at
     * once without a single-row refresh, and the whole list is then notified.
     */
    private void setSelectionFilters(ArrayList selectedIds, RecyclerHolder holder, int[] soddisfaCriteriLC, int[] excludedIds){
        selectionActive = true;
        this.includedIds = new ArrayList<Integer>();
        this.excludedIds = new ArrayList<Integer>();
        if(selectedIds == null){selectedIds = new ArrayList<>();}
        this.selectedIds = selectedIds;
        if(soddisfaCriteriLC != null){
            for(int id : soddisfaCriteriLC){this.includedIds.add(id);}
        }
        if(excludedIds != null){
            for(int id : excludedIds){this.excludedIds.add(id);}
        }
        if(holder != null){
            toggleSelection(holder, false);
        }
        notifyChange();
    }
    public void resetSelection(){
        clearSelection(true);
    }
    /**
     * An unbound holder is ignored. A row passing both filters flips between selected and not, and
     * with resetAdapter only its layout position is refreshed.
     */
    public void toggleSelection(RecyclerHolder holder, boolean resetAdapter) {
        Integer databaseId;
        if (selectedIds == null) { selectedIds = new ArrayList<>(); }
        try {
            databaseId = (int) getItemIdOf(holder);
        } catch (Exception e) {
            return;
        }
        if (isNotMartedFiltered(databaseId) && isNotExcluded(databaseId)) {
            if (selectedIds.contains(databaseId)) { deselectItem(databaseId); } else { selectItem(databaseId);     }
            if (resetAdapter){notifyItemChanged(holder.getLayoutPosition());}
        }
    }
    /**
     * For each child id of the row, the row is also listed under that child in selectedByChild.
     * Example: row 10 with children [3, 5] gives "3" → [10] and "5" → [10].
     */
    private void selectItem(int idDatabase){
        selectedIds.add(idDatabase);
        ArrayList idPadri = getChildIds(idDatabase);
        if(idPadri != null){
            if(selectedByChild == null) { selectedByChild = new Bundle(); }
            ArrayList padri;
            for (int padre : (ArrayList<Integer>)idPadri){
                padri = selectedByChild.getIntegerArrayList("" + padre);
                if(padri == null){padri = new ArrayList<>();}
                padri.add(idDatabase);
                selectedByChild.putIntegerArrayList("" + padre, padri);
            }
        }
        onSelectionChanged(true, idDatabase, selectedIds.size());
    }
    private void deselectItem(int idDatabase){
        // The double cast boxes the value so the id is removed by value, not by index.
        selectedIds.remove((Object)(int)idDatabase);
        ArrayList idPadri = getChildIds(idDatabase);
        if(idPadri != null && selectedByChild != null){
            ArrayList padri;
            for (int padre : (ArrayList<Integer>)idPadri){
                padri = selectedByChild.getIntegerArrayList("" + padre);
                if(padri != null){padri.remove((Object)idDatabase);}
                // A child whose list becomes empty is dropped from selectedByChild.
                if(padri == null || padri.size()==0){selectedByChild.remove("" + padre);}
                else {selectedByChild.putIntegerArrayList("" + padre, padri);}
            }
        }
        onSelectionChanged(false, idDatabase, selectedIds.size());
    }

    public void setSelectAll(boolean selectAll){
        typeDefaultAnimated = selectAll;
    }
    /**
     * Nulls selectedIds and empties the filters and per-child lists; getIdsOf then returns null
     * until a new selection starts.
     */
    public void clearSelection(boolean notify){
        selectionActive = false;
        selectedIds = null;
        if(selectedByChild !=null){
            selectedByChild.clear();
        }

        if(includedIds !=null){
            includedIds.clear();
        }

        if(excludedIds !=null){
            excludedIds.clear();
        }

        if(notify){
            notifyChange();
        }
    }


    public boolean containsSelected(Integer id){
        return selectedIds!= null && selectedIds.contains(id);
    }

    public boolean isHolderSelected(RecyclerHolder holder){
        // The id is the raw database id, the same one stored when the row was selected.
        return containsSelected(getDatabaseId(holder));
    }

    public ArrayList getSelectedIds() {
        return getIdsOf(null);
    }

    public int getSelectedCount(){
        return countItems(null);
    }

    /**
     * Null while selection is off. A null parentId gives the live selectedIds list; a parent with
     * no selected rows gives a new empty list.
     */
    public ArrayList getIdsOf(Integer parentId){
        if(!isSelectionActive()){
            return null;
        }
        if(parentId == null){
            return selectedIds;
        }else {
            return (selectedByChild == null || ! selectedByChild.containsKey("" + parentId))? new ArrayList<>() : selectedByChild.getIntegerArrayList("" + parentId);
        }
    }

    /**
     * The count for null uses selectedIds even when selection is off, so after clearSelection it
     * is 0.
     */
    public int countItems(Integer parentId){
        if(parentId == null){
            return selectedIds == null? 0 : selectedIds.size();
        }else {
            ArrayList ids = getIdsOf(parentId);
            return ids == null ? 0 : ids.size();
        }
    }

    /**
     * Null when the holder is not a RecyclerHolder or has no valid row; the cause is logged.
     */
    public Integer getDatabaseId(RecyclerView.ViewHolder uncastHolder){
        Integer databaseId;
        try {
            databaseId = (int) getItemIdOf((RecyclerHolder) uncastHolder);
        } catch (Exception e) {
            AppUtils.logDebug(e.getMessage());
            databaseId = null;
        }
        return databaseId;
    }

    /**
     * Moves the cursor to the holder's row as a side effect. Throws when the holder has no adapter
     * position (-1) or the mapped cursor position cannot be reached. The id column is read as an
     * int and widened to long.
     */
    public long getItemIdOf(RecyclerHolder holder) throws Exception {
        int rawPosition = holder.getBindingAdapterPosition();
        if (rawPosition == -1) {
            throw new IllegalAccessException("INCONSISTENZA su RecyclerAdapterEngine getItemIdDataset(holder)");
        }
        int position = getDataPosition(rawPosition);
        if (!cursor.moveToPosition(position)) {
            throw new Exception("POSITION NON VALIDA");
        }
        return cursor.getInt(cursor.getColumnIndex(idColumn));
    }

    /*
    CLICK
     */

    @Override
    public void onItemBound(int itemId, View view, RecyclerHolder holder) {}

    @Override
    public boolean onItemLongClick(View view, RecyclerHolder holder) {
        return false;
    }

    @Override
    public void onItemClick(View view, RecyclerHolder holder) {
        if (!enabled) {
            return;
        }
        int type = holder.viewType;
        if (type == 1 && typeOneHeaderClickable) {
            toggleGroupOf(holder);
        } else if (type == 2 && typeTwoHeaderClickable) {
            toggleGroupAt(holder);
        } else if (isSelectionActive() && isClickableType(holder)) {
            toggleSelection(holder, true);
        }
    }

    /*
    ANIMAZIONE
    ALTRO
     */

    public void bindFooterHeight(RecyclerHolder holder){
        // Sets only the footer's height from rowHeight; 0 leaves the layout height. The params
        // have to be RecyclerView.LayoutParams.
        if (rowHeight==0){
            return;
        }
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        lp.height = rowHeight;
    }

    public void rebindFooterHeight(RecyclerHolder holder){
        if (rowHeight==0){
            return;
        }
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        lp.height = rowHeight;
    }

    /**
     * The normal header bind sets width and height to cellSize, while the stacked one in
     * rebindCellSize sets only height; 0 leaves both alone.
     */
    public void bindCellSize(RecyclerHolder holder){
        if (cellSize==0){
            return;
        }
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        lp.width = cellSize;
        lp.height = cellSize;
    }

    public void rebindCellSize(RecyclerHolder holder){
        if (cellSize==0){
            return;
        }
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        lp.height = cellSize;
    }

    /**
     * Shows the view in startVisibility, then after the built-up delay makes it visible and
     * animates it. Each call adds its delay, so calls with 50 start at 50, 100 and 150 ms.
     * Handler() uses the calling thread's Looper, so this belongs on a looper thread such as the
     * main thread.
     */
    public void animateIn(int totalDelaySoddisfaCriteri, View view, int animation, int startVisibility){
        view.setVisibility(startVisibility);
        animDelay+= totalDelaySoddisfaCriteri;

        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.VISIBLE);
                    AppUtils.animateView(context, view, animation);
                }
            }, animDelay);
        }catch (Exception e){}

        // Checks at twice the step whether animDelay still equals the value it has now; a single
        // call with 50 leaves 50, and the check at 100 ms sets it back to 0.
        resetAnimDelay(2* totalDelaySoddisfaCriteri, animDelay);
    }

    // azzera il ritardo accumulato se nel frattempo non sono partite altre animazioni
    private void resetAnimDelay(int delay, int expectedDelay){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(animDelay == expectedDelay){
                    animDelay =0;
                }
            }
        }, delay);
    }

    public void notifyChange(){
        try {
            // Failures from notifyDataSetChanged() are logged, not thrown.
            notifyDataSetChanged();
        }catch (Exception e){
            AppUtils.logDebug("RecyclerAdapter_engine catch su notify: " + e.getMessage());
        }
    }



    /*OVERRIDE RECYCLERVIEW.ADAPTER*/

    @Override
    public int getItemViewType(int rawPosition) {
        // The header check comes first, so with a single row and both header and footer on,
        // position 0 is the header.
        if(rawPosition ==0 && headerEnabled){
            return 8;
        }else if (rawPosition==getItemCount()-1 && footerEnabled){
            return 9;
        }else {
            // Moves the cursor to the mapped row; a cursor without the type column gives type 0.
            cursor.moveToPosition(getDataPosition(rawPosition));
            int result = 0;
            try {
                result = cursor.getInt(cursor.getColumnIndexOrThrow("recycler_tipo_gruppo_o_figlio"));
            } catch (IllegalArgumentException e) {
            }
            return result;
        }
    }

    // header e footer hanno id negativi; gli id non validi vengono spostati oltre di essi
    @Override
    public long getItemId(int position) {
        // Header and footer get fixed ids: -1 for the header, and -2 for the footer, or -1 when
        // there is no header. A data row with a negative id, or with id 0 on a row whose type
        // fails isGroupType, is shifted down by padding so it never equals those fixed ids.
        // Example with header and footer, padding 3: id 0 becomes -3 and id -1 becomes -4.
        // Positive ids are kept. When hasStableIds() is false, every position reports -1.
        int padding;
        if (!hasStableIds()) {
            return -1L;
        } else {
            if(headerEnabled && position==0) {
                return -1L;
            }else if(footerEnabled && position == this.getItemCount()-1) {
                if (headerEnabled) {return -2L;}
                return -1L;
            }else {
                cursor.moveToPosition(getDataPosition(position));
                int result = cursor.getInt(cursor.getColumnIndex(idColumn));
                int tipoIndex = cursor.getColumnIndex("recycler_tipo_gruppo_o_figlio");
                if (headerEnabled){
                    if(footerEnabled){
                        padding = 3;
                    }else {
                        padding = 2;
                    }
                }else {
                    if(footerEnabled){
                        padding = 2;
                    }else {
                        padding = 1;
                    }
                }
                return (result <0 || (result == 0 && tipoIndex !=-1 && !isGroupType(cursor.getInt(tipoIndex)))) ? result-padding  :  result;

            }
        }
    }

    /**
     * Uses the binding adapter position, so for an unbound holder -1 is passed to getItemId.
     */
    public long getItemIdFor(RecyclerHolder holder) {
        int rawPosition = holder.getBindingAdapterPosition();
        return getItemId(rawPosition);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder uncastHolder, int rawPosition) {
        bindHolder((RecyclerHolder) uncastHolder, rawPosition);
    }

    /**
     * Every bind first adds a margin listener and clears the row's child ids, then dispatches on
     * view type. Data types move the cursor to the mapped row before the hook, and the hooks get
     * that cursor position, not the adapter position. Stacked mode picks the other hook of each
     * pair.
     */
    public void bindHolder(RecyclerHolder holder, int rawPosition) {
        attachMargins(holder);
        clearChildren(holder);
        int viewType = getItemViewType(rawPosition);
        int position;
        RecyclerRotator rotator;
        switch (viewType){
            case 1:
                position = getDataPosition(rawPosition);
                cursor.moveToPosition(position);
                if(typeOneClickable) {setFullSpan(holder, true);}
                if(!stacked) {
                    bindTypeOne(holder, position);
                }else {
                    rebindTypeOne(holder, position);
                }
                rotator = holder.rotator;
                if (rotator!=null && !overlayAnimated){
                    rotator.updateForPosition(this, position);
                }
                try {
                    RecyclerSelector selector = holder.selector;
                    if(selector!=null){
                        // The selector gets the row's database id; a row that cannot be resolved
                        // is skipped silently.
                        selector.bindState(this, (int)getItemIdOf(holder), true);
                    }
                }catch (Exception e){
                }
                break;
            case 2:
                position = getDataPosition(rawPosition);
                cursor.moveToPosition(position);
                if(typeTwoClickable) {setFullSpan(holder, true);}
                if(!stacked) {
                    bindTypeTwo(holder, position);
                }else {
                    rebindTypeTwo(holder, position);
                }
                break;
            case 3:
                position = getDataPosition(rawPosition);
                cursor.moveToPosition(position);
                if(typeThreeAnimated) {setFullSpan(holder, true);}
                if(!stacked) {
                    bindTypeThreeSelected(holder, position);
                }else {
                    bindTypeThree(holder, position);
                }
                try {
                    RecyclerSelector selector = holder.selector;
                    if(selector!=null) {
                        selector.bindState(this, (int)getItemIdOf(holder), true);
                    }
                }catch (Exception e){
                }

                break;
            case 4:
                position = getDataPosition(rawPosition);
                cursor.moveToPosition(position);
                if(typeFourAnimated) {setFullSpan(holder, true);}
                if(!stacked) {
                    bindTypeFour(holder, position);
                }else {
                    bindTypeFourSelected(holder, position);
                }
                try {
                    RecyclerSelector selector = holder.selector;
                    if(selector!=null) {
                        selector.bindState(this, (int)getItemIdOf(holder), true);
                    }
                }catch (Exception e){
                }

                break;
            case 5:
                position = getDataPosition(rawPosition);
                cursor.moveToPosition(position);
                if(typeFiveAnimated) {setFullSpan(holder, true);}
                if(!stacked) {
                    bindTypeFiveSelected(holder, position);
                }else {
                    bindTypeFive(holder, position);
                }
                try {
                    RecyclerSelector selector = holder.selector;
                    if(selector!=null) {
                        selector.bindState(this, (int)getItemIdOf(holder), true);
                    }
                }catch (Exception e){
                }

                break;
            case 6:
                position = getDataPosition(rawPosition);
                cursor.moveToPosition(position);
                if(typeSixAnimated) {setFullSpan(holder, true);}
                if(!stacked) {
                    bindTypeSixSelected(holder, position);
                }else {
                    bindTypeSix(holder, position);
                }
                try {
                    RecyclerSelector selector = holder.selector;
                    if(selector!=null) {
                        selector.bindState(this, (int)getItemIdOf(holder), true);
                    }
                }catch (Exception e){
                }


                break;
            case 7:
                // Not full span when left swipe is off and either right swipe is off or the row is
                // not a lonely child. Example: left off, right on and the next cursor row an
                // unhidden type 1 row gives full span.
                if((!swipeLeftEnabled) && (!swipeRightEnabled || !isLonelyChild(holder))){
                    setFullSpan(holder, false);
                }else {
                    setFullSpan(holder, true);
                }
                if(!stacked) {
                    bindDefaultSelectedSeven(holder);
                }else {
                    rebindTypeSeven(holder);
                }

                break;
            case 8:
                if(expandAnimated) {setFullSpan(holder, true);}
                if(!stacked) {
                    bindCellSize(holder);
                }else {
                    rebindCellSize(holder);
                }
                break;
            case 9:
                if(footerAnimated) {setFullSpan(holder, true);}
                if(!stacked) {
                    bindFooterHeight(holder);
                }else {
                    rebindFooterHeight(holder);
                }
                break;
            // Type 0 and any unknown type use the default hooks, with bindDefaultSelected as the
            // abstract one.
            case 0:
            default:
                position = getDataPosition(rawPosition);
                cursor.moveToPosition(position);
                if(typeDefaultAnimated) {setFullSpan(holder, true);}
                if(!stacked) {
                    bindDefaultSelected(holder, position);
                }else {
                    bindDefault(holder, position);
                }
                try {
                    RecyclerSelector selector = holder.selector;
                    if(selector!=null) {
                        selector.bindState(this, (int)getItemIdOf(holder), true);
                    }
                }catch (Exception e){
                }

                break;
        }
    }

    @Override
    public int getItemCount() {
        if(cursor !=null){
        int result =  cursor.getCount()-childCount;
        if (headerEnabled){
            result++;

        }

        if (footerEnabled){
            result++;
        }
        return result;}else {
            return 0;
        }
    }

    /**
     * Removes header and footer from getItemCount; with a null cursor this can go below zero,
     * which isEmpty still treats as empty.
     */
    public int getDataItemCount() {
        int result = getItemCount();
        if (headerEnabled) {
            result--;
        }
        return footerEnabled ? result - 1 : result;
    }

    public boolean hasExtraItems(){
        return getItemCount() - (headerEnabled ? 1 : 0) - (footerEnabled ? 1 : 0) != 0;
    }

    /**
     * Looks the layout up in columnValues under the string of the argument; without an entry, 8
     * and 9 (the header and footer view types) get recycler_header_filler and anything else
     * recycler_std_divider. init checks the same keys "8" and "9" to choose header and footer
     * sizes.
     */
    public View inflateLayout(ViewGroup parent, int rawPosition) {
        int layout = R.layout.recycler_std_divider;

        if (columnValues.containsKey("" + rawPosition)) {
            layout = columnValues.getAsInteger("" + rawPosition);
        } else if (rawPosition == 8 || rawPosition == 9) {
            layout = R.layout.recycler_header_filler;
        }
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    /*
     *
     * METODI PRIVATE
     *
     */

    public static int[] filterByMask(boolean[] mask, int[] array) {
        int[] supportArray = new int[mask.length];
        int index = 0;
        for (int i = 0; i < mask.length; i++) {
            if (mask[i]) {
                supportArray[index] = array[i];
                index++;
            }
        }
        int[] result = new int[index];
        for (int j = 0; j < index; j++) {
            result[j] = supportArray[j];
        }

        return result;
    }

    /**
     * The layout position comes from the view's RecyclerView.LayoutParams, which the toggle
     * methods use in place of the holder's adapter position.
     */
    private int getHolderPosition(View itemView){
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        return lp.getViewLayoutPosition();
    }

    // converte la posizione dell'adapter in posizione del cursore, saltando le righe nascoste dei gruppi
    public int getDataPosition(int rawPosition){
        int currentRawPosition=rawPosition;
        if (headerEnabled){
            currentRawPosition = currentRawPosition-1;
        }
        int cumulativeRawPosition = currentRawPosition;
        int position;
        int[] range;
        int size;
        // Each hidden group before the position adds its hidden count. Example: header on, group
        // at cursor 2 with range {2, 6}; adapter position 4 becomes 3, key 2 is below 3, so 3 + 3
        // gives cursor row 6. A key equal to the position stops the walk, so the group row maps to
        // itself.
        for (int i=0; i<groupKeys.length; i++){
            position = groupKeys[i];
            if(position >= cumulativeRawPosition){
                break;
            }else {
                range = (int[])groupRanges.get(groupKeys[i]);
                size = range[1] - range[0];
                cumulativeRawPosition += size - 1;
            }
        }
        return cumulativeRawPosition;
    }

    /**
     * Keyed by cursor position; true means the group's following rows are hidden.
     */
    public boolean isGroup(int position){
        return groupRanges != null && groupRanges.containsKey(position);
    }

    /**
     * These are the row types that expandGroupAt hides under a type 1 row; getItemId also uses the
     * test for id 0 rows.
     */
    public boolean isGroupType(int type){
        return type == 0 || type == 3 || type == 4 || type == 5 || type == 6;
    }

    /**
     * Types 0 and 3 to 6 can be selected, and type 1 too while typeOneSelectable is set.
     */
    private boolean isClickableType(RecyclerHolder holder){
        int type = holder.viewType;
        return type == 0 || type == 3 || type == 4 || type == 5 || type == 6 || (typeOneSelectable && type == 1);
    }

    /**
     * True when the next cursor row is a type 1 row whose group is not hidden; on the last row
     * getNextType gives -1, so the answer is false.
     */
    private boolean isLonelyChild(RecyclerHolder holder){
        int rawPosition = getRawPosition(holder);
        return getNextType(holder, -1) == 1 && !isGroup(rawPosition+1);
    }

    /**
     * Despite its name, the result is a cursor position mapped from the holder's adapter position.
     */
    private int getRawPosition(RecyclerHolder holder){
        int rawPosition = holder.getAdapterPosition();
        return getDataPosition(rawPosition);
    }

    /**
     * Reads the type of the cursor row after the holder's row, then moves the cursor back to the
     * holder's row; past the end it returns flag, and a missing type column gives 0.
     */
    public int getNextType(RecyclerHolder holder, int flag){
        int type;
        int rawPosition = getRawPosition(holder);
        int nextPosition = rawPosition+1;
        if(nextPosition < cursor.getCount()){
            cursor.moveToPosition(nextPosition);
            try {
                type = cursor.getInt(cursor.getColumnIndexOrThrow("recycler_tipo_gruppo_o_figlio"));
            } catch (IllegalArgumentException e) {
                type = 0;
            }
            cursor.moveToPosition(nextPosition-1);
            return type;
        }else {
            return flag;
        }
    }

    /**
     * Staggered grid params get the span flag. Flexbox params get setFlexAspect(1, 1) whatever
     * fullSpan is. Other layout managers are left alone.
     */
    public void setFullSpan(RecyclerHolder holder, boolean fullSpan){

        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) lp;
            layoutParams.setFullSpan(fullSpan);
        }else if(lp instanceof FlexboxLayoutManager.LayoutParams) {
            setFlexAspect(holder, 1, 1);
        }
    }

    /**
     * Equal sides let the item grow with no shrink and a 100 percent basis; otherwise the basis is
     * height over width minus 0.011, so width 2 and height 1 give 0.489.
     */
    public void setFlexAspect(RecyclerHolder holder, float rawWidth, float rawHeight){
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (lp instanceof FlexboxLayoutManager.LayoutParams) {
            FlexboxLayoutManager.LayoutParams layoutParams = (FlexboxLayoutManager.LayoutParams) lp;

            if (rawWidth == rawHeight) {
                layoutParams.setFlexGrow(1f);
                layoutParams.setFlexShrink(0f);
                layoutParams.setFlexBasisPercent(1f);
            } else {
                float ratio = rawHeight / rawWidth;
                layoutParams.setFlexBasisPercent(ratio - 0.011f);
            }
        }
    }

    /**
     * The list is refreshed only when rows were actually hidden.
     */
    private int expandGroupOf(RecyclerHolder holder, boolean refresh) {
        int position = getHolderPosition(holder.itemView);
        int dataPosition = getDataPosition(position);
        int last = expandGroupAt(dataPosition, true);
        if(refresh && last > 0){
            notifyChange();
        }
        return last;
    }

    /**
     * dataPosition is a cursor position, so it stays valid after expandAll changes what is hidden.
     */
    private int collapseGroupOf(RecyclerHolder holder, boolean refresh) {
        int position = getHolderPosition(holder.itemView);
        int dataPosition = getDataPosition(position);
        if(collapseOnRefresh){
            expandAll(false);
        }
        int last = collapseGroupAt(dataPosition, true);
        if(refresh && last > 0){
            notifyChange();
        }
        return last;
    }

    /**
     * Shows a hidden group's rows again and returns how many came back, such as 3 for range {2,
     * 6}; a position that is not hidden returns 0 and changes nothing. This moves the cursor to
     * start to read the id.
     */
    public int collapseGroupAt(int start, boolean refresh){
        int tot = 0;
        if (groupRanges.containsKey(start)) {
            int[] interval = (int[]) groupRanges.get(start);
            tot = interval[1] - interval[0] - 1;
            groupRanges.remove(start);
            cursor.moveToPosition(start);
            int id = cursor.getInt(cursor.getColumnIndex(idColumn));
            groupIdMap.remove(id);
            childCount-=tot;
            if (refresh) {rebuildGroupKeys();}
        }
        return tot;
    }
    /**
     * Steps the cursor manually alongside i, so the type read in each pass belongs to row i.
     */
    private int expandGroupAt(int start, boolean refresh){
        // Marks the type 1 row at cursor position start as folded. The run of consecutive rows
        // after it whose type passes isGroupType is counted and added to childCount, so getItemCount() stops
        // showing them. The stored range end is exclusive: 3 child rows after row 2 give {2, 6}.
        // Returns the number of rows hidden. When start is the last row, nothing is stored and 0
        // is returned. Callers check groupRanges first, because a second call for the same start
        // would add to childCount again.
        int tot = 0;
        if (start+1 < cursor.getCount()) {
            cursor.moveToPosition(start);
            int id = cursor.getInt(cursor.getColumnIndex(idColumn));
            cursor.moveToNext();
            for (int i = start + 1; i < cursor.getCount(); i++) {
                if(isGroupType(cursor.getInt(cursor.getColumnIndex("recycler_tipo_gruppo_o_figlio")))) {
                    tot += 1;
                    childCount+=1;
                }else {
                    i = cursor.getCount();
                }
                cursor.moveToNext();
            }
            groupRanges.put(start, new int[]{start, start + tot + 1});
            groupIdMap.put(id, start);
            groupCounts.put(start,tot);
            if(refresh) {rebuildGroupKeys();}
        }
        return tot;
    }

    /**
     * A hidden group is shown again; any other row has its following rows hidden.
     */
    public void toggleGroupOf(RecyclerHolder holder) {
        int rawPosition = getHolderPosition(holder.itemView);
        int position = getDataPosition(rawPosition);
        if(isGroup(position)){
            collapseGroupOf(holder,true);
        }else {
            expandGroupOf(holder,true);
        }
    }

    /**
     * Acts only when the group with this id is hidden: it shows the group again and, with refresh,
     * notifies the list.
     */
    public void toggleGroup(int groupId, boolean refresh){
        if(groupIdMap.containsKey(groupId)){
            if(collapseOnRefresh){
                expandAll(false);
            }
            int rawPosition = (int)groupIdMap.get(groupId);
            collapseGroupAt(rawPosition, true);
            if (refresh) {notifyChange();}
        }
    }

    /**
     * For a type 2 row, the next cursor row decides: if it is a type 1 row that is hidden, every
     * group up to the next type 2 row is shown, otherwise they are hidden. Nothing happens when
     * the row is last or the next row is not type 1.
     */
    private void toggleGroupAt(RecyclerHolder holder) {
        int headerPosition = getHolderPosition(holder.itemView);
        int rawPosition = getDataPosition(headerPosition);
        int nextPosition = rawPosition;
        if (nextPosition + 1 < cursor.getCount()) {
            cursor.moveToPosition(nextPosition + 1);
            if (cursor.getInt(cursor.getColumnIndex("recycler_tipo_gruppo_o_figlio")) == 1) {
                if (groupRanges.containsKey(nextPosition + 1)) {
                    collapseGroupsFrom(rawPosition, true, true);
                } else {
                    expandGroupsFrom(rawPosition, true, true, null, null);
                }
            }
        }
    }

    private void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    /**
     * A new listener is added on each bind and removes itself after its first attach, so margins
     * are recomputed whenever the view is attached after a rebind.
     */
    private void attachMargins(RecyclerHolder holder){
        if(spanCount >1){
            if(marginFirst || marginLast){
                holder.itemView.addOnAttachStateChangeListener(createMarginListener(holder, marginFirst, marginLast));
            }
        }
    }

    // adatta i margini orizzontali in base alla colonna in cui finisce la cella
    private View.OnAttachStateChangeListener createMarginListener(RecyclerHolder holder, boolean matchFirst, boolean matchLast){
        // Example with spanCount 3 and matchLast: column 1 halves the right margin, column 2
        // halves both and column 3 halves the left. With matchFirst, column 3 loses its left
        // margin, column 1 its right and column 2 both. Full-span rows keep their margins.
        return new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                int leftMargin = holder.leftMargin;
                int rightMargin = holder.rightMargin;

                int position = -1;
                boolean fullSpan = false;
                try {
                    StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
                    position = layoutParams.getSpanIndex() + 1;
                    fullSpan = layoutParams.isFullSpan();
                } catch (ClassCastException e) {
                    // When the staggered cast fails and the exception text names
                    // GridLayoutManager, the span index is read from grid params; with other
                    // managers position stays -1.
                    if(e.toString().contains("GridLayoutManager")){
                        GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
                        position = layoutParams.getSpanIndex() + 1;
                    }
                    fullSpan = false;
                }

                if (!fullSpan){
                    if(matchFirst){
                        if(position ==spanCount){
                            leftMargin = 0;
                        }else {
                            if(position !=1){
                                leftMargin = 0;
                            }
                            rightMargin = 0;
                        }
                    }else if(matchLast){

                        if(position !=spanCount){
                            rightMargin = rightMargin/2;
                            if(position !=1){
                                leftMargin = leftMargin/2;
                            }
                        }else {
                            leftMargin = leftMargin/2;
                        }

                    }

                    ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                    margin.setMargins(leftMargin,margin.topMargin,rightMargin,margin.bottomMargin);
                    holder.itemView.requestLayout();
                }

                view.removeOnAttachStateChangeListener(this);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
            }
        };
    }

    /**
     * Sorting matters because getDataPosition stops at the first key at or past the position; this
     * has to run after any change to groupRanges that should affect the mapping.
     */
    private void rebuildGroupKeys(){
            Integer[] newKeyset = (Integer[]) groupRanges.keySet().toArray(new Integer[0]);
            Arrays.sort(newKeyset);
            groupKeys = newKeyset;
    }

    /**
     * valori has to be non-null, since containsKey is called on it, and with decorate the context
     * has to be an AppCompatActivity. A custom header layout under "8" sets cellSize 0 so the
     * layout keeps its size; otherwise the filler gets the variable spacing. The footer works the
     * same way with "9" and rowHeight.
     */
    public void init(Context context, boolean decorate, boolean stacked, Cursor data, ContentValues valori, String idColumn){
        this.cursor = data;
        this.columnValues = valori;
        this.idColumn = idColumn;
        this.context = context;

        valueStore = new KeyedBundle();
        setStacked(stacked, false);
        setBindEnabled(!stacked);
        if(decorate){createDecorator((androidx.appcompat.app.AppCompatActivity) context, false, false, false);}

        if(valori.containsKey("8")){setCellSize(0);}else {setCellSize(getHeaderSpacing(context, false));}

        if(valori.containsKey("9")){setRowHeight(0);}else {setRowHeight(getVariableSpacing(context));}
    }


    /*
    BIND PER TIPO
     */

    public void bindTypeOne(RecyclerHolder holder, int rawPosition){}

    public void rebindTypeOne(RecyclerHolder holder, int rawPosition){}

    public void bindTypeTwo(RecyclerHolder holder, int rawPosition){}

    public void rebindTypeTwo(RecyclerHolder holder, int rawPosition){}

    public void bindTypeThreeSelected(RecyclerHolder holder, int rawPosition){}

    public void bindTypeThree(RecyclerHolder holder, int rawPosition){}

    public void bindTypeFour(RecyclerHolder holder, int rawPosition){}

    public void bindTypeFourSelected(RecyclerHolder holder, int rawPosition){}

    public void bindTypeFiveSelected(RecyclerHolder holder, int rawPosition){}

    public void bindTypeFive(RecyclerHolder holder, int rawPosition){}

    public void bindTypeSixSelected(RecyclerHolder holder, int rawPosition){}

    public void bindTypeSix(RecyclerHolder holder, int rawPosition){}

    public void bindDefaultSelectedSeven(RecyclerHolder holder){}

    public void rebindTypeSeven(RecyclerHolder holder){}

    public void bindDefault(RecyclerHolder holder, int rawPosition){}

    /**
     * The one hook subclasses have to supply: used for type 0 and unknown types while not stacked.
     */
    public abstract void bindDefaultSelected(RecyclerHolder holder, int rawPosition);

}
