/*
 * Holds a dice expression as an ordered list of DiceSlice objects, parsed from and serialized back
 * to a pipe-separated string. Rolling goes through roll or rollTotal into evaluate. evaluate fills
 * a shared ParamStore and stores faces, sources, description and verbose on the formula, so slices
 * given this object can read them. It then rolls each slice and totals either a flagged value or
 * the arithmetic text built from the slices. Before each slice, mergeGroup may collapse a type-0
 * slice and the multiply or divide group after it into one slice on a copy, and evaluation
 * restarts there. Editing methods merge equal type-0 slices by adding counts rather than storing
 * duplicates.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

class DiceFormula implements Serializable {
    /**
     * Copied from the mr argument on each evaluate; true until the first roll.
     */
    private boolean verbose = true;
    /**
     * Set to the n argument of each evaluate call, so getFaces reports the value used by the
     * latest roll.
     */
    private int faces;
    private ArrayList sources;
    private String description = "";
    /**
     * Ordered slices; parseSlices installs a new list on construction, and several methods index
     * it directly.
     */
    private ArrayList<DiceSlice> slices;
    private CharacterSheet sink;

    /**
     * Copies by serializing the other formula and parsing the text, so the copy gets new DiceSlice
     * objects but none of faces, sources, description or sink; mergeGroup depends on this to
     * change counts without touching the original.
     */
    DiceFormula(final DiceFormula thisDado) {
        this(thisDado.toFormulaString());
    }

    /**
     * Starts with an empty slice list that callers such as extractGroup fill directly.
     */
    DiceFormula() {
        this.init();
        this.parseSlices(null);
    }

    DiceFormula(final String thisSequence) {
        this.init();
        this.parseSlices(thisSequence);
    }

    private void init() {}

    /**
     * Rolls the formula and builds the result; callers reach it through roll. With mr set, a slice
     * whose roll carries the selection flag supplies the final value in place of the arithmetic
     * total.
     */
    private DiceResult evaluate(final Context context, final boolean mr, final ArrayList al, final String text, final int n, final ParamStore hashMap) {
        final DiceResult designerState = new DiceResult(mr);
        ParamStore rollContext;
        // Without a caller's ParamStore a fresh one is used; a given one is shared with every
        // slice roll and with recursive evaluations, so values stored in it persist across them.
        if (hashMap == null) {
            rollContext = new ParamStore();
        }
        else {
            rollContext = hashMap;
        }
        // -1 is the default returned when nothing is stored, so the local id is looked up from n
        // and stored only once per ParamStore.
        int localId = rollContext.getLevelA(-1);
        if (localId == -1) {
            localId = CharacterDatabase.getInstance(context).lookupLocalId(n);
            rollContext.putAttribute(localId, context);
        }
        // Same one-time rule for the second level, keyed by the local id found above.
        if (rollContext.getLevelB(-1) == -1) {
            rollContext.putLevel(false, localId, context);
        }
        // Stored before rolling because each slice receives this formula and may read these
        // fields.
        this.faces = n;
        this.sources = al;
        this.description = text;
        this.verbose = mr;
        Integer value = null;
        // True for the first slice and after any slice that opens a parenthesis; passed on to
        // formatResult.
        boolean b = true;
        int i = 0;
        while (i < this.slices.size()) {
            // If slice i is a type-0 slice followed by a multiplicative group, evaluation restarts
            // on a collapsed copy with the same ParamStore; the copy has at least one slice fewer,
            // so the recursion ends.
            DiceFormula mergeGroup = this.mergeGroup(context, i, mr, al, this.getDescription(), n, rollContext);
            if (mergeGroup != null) {
                return mergeGroup.evaluate(context, mr, al, this.getDescription(), n, rollContext);
            }
            final DiceSlice slice = this.getSlice(i);
            final RollResult roll = slice.roll(context, this, rollContext);
            // Each flagged slice makes the result visible; in mr mode the last flagged slice's
            // value wins.
            if (roll.hasSelectionFlag()) {
                designerState.setVisible(true);
                if (mr) {
                    value = roll.getSelectedValue();
                }
            }
            designerState.appendText(slice.formatResult(context, b, this, rollContext));
            b = slice.isParenOpen();
            ++i;
        }
        // value is non-null only when mr is set and some slice was flagged; the label is then left
        // unset.
        if (value != null) {
            designerState.setValue((int)value);
        }
        else {
            // Otherwise the concatenated formatRoll text is evaluated with 0.0 as the fallback; an
            // infinite result becomes 0 and marks the result selected, any other is rounded half
            // up, e.g. 2.5 gives 3 and -2.5 gives -2.
            final double evaluateSafely = MathUtil.evaluateSafely(this.buildText(context, rollContext), 0.0);
            int n3;
            if (Double.isInfinite(evaluateSafely)) {
                n3 = 0;
                designerState.setSelected(true);
            }
            else {
                n3 = (int)Math.round(evaluateSafely);
                designerState.setSelected(false);
            }
            designerState.setValue(n3);
            designerState.setLabel(n3 + "");
        }
        return designerState;
    }

    // Collects the multiplicative slices that follow the given index, keeping parenthesised groups whole.
    private DiceFormula extractGroup(final int n) {
        // Starts after index n; with no slice there the result is null.
        int i = n + 1;
        if (this.slices == null || this.slices.size() <= i) {
            return null;
        }
        final DiceFormula dadoFormula = new DiceFormula();
        int n2 = 0;
        int n3 = 0;
        // n3 tracks parenthesis depth and n2 the slices taken; inside a parenthesis every slice is
        // taken regardless of operator, and closing back to depth zero ends the group, e.g. for
        // slices A, *B, +C from index 0 only *B is collected.
        for (; i < this.slices.size(); ++i) {
            final DiceSlice slice = this.getSlice(i);
            // At depth zero the first non-multiplicative slice ends the group; null here means the
            // slice right after n was not multiplicative.
            if (n3 == 0 && !slice.isMultOrDiv()) {
                if (n2 != 0) {
                    return dadoFormula;
                }
                return null;
            }
            ++n2;
            // The collected slices are the same objects as in this formula, not copies.
            dadoFormula.slices.add(slice);
            if (slice.isParenOpen()) {
                ++n3;
            }
            else if (slice.isParenClose() && --n3 == 0) {
                if (n2 != 0) {
                    return dadoFormula;
                }
                return null;
            }
        }
        if (n2 != 0) {
            return dadoFormula;
        }
        return null;
    }

    /**
     * Returns a copy of this formula where the type-0 slice at n absorbs the following
     * multiplicative group, or null when slice n is not type 0, nothing follows it, or the next
     * slice is not multiplicative.
     */
    private DiceFormula mergeGroup(final Context context, final int n, final boolean b, final ArrayList list, final String s, final int n2, final ParamStore rollContext) {
        final DiceSlice slice = this.getSlice(n);
        DiceSlice slice2;
        if (n + 1 < this.slices.size()) {
            slice2 = this.getSlice(n + 1);
        }
        else {
            slice2 = null;
        }
        if (slice.getType() != 0 || slice2 == null || !slice2.isMultOrDiv()) {
            return null;
        }
        // Read from this formula's next slice: when isStatType is true the count is multiplied by
        // the group's total, otherwise integer-divided by it.
        final boolean statType = slice2.isStatType();
        final DiceFormula dadoFormula = new DiceFormula(this);
        final DiceSlice slice3 = dadoFormula.getSlice(n);
        final DiceFormula extractGroup = dadoFormula.extractGroup(n);
        if (extractGroup == null) {
            return null;
        }
        // The group's first operator is cleared so the group rolls as a standalone expression,
        // sharing the same ParamStore.
        extractGroup.getSlice(0).setOperator(0);
        final int rollTotal = extractGroup.rollTotal(context, b, list, s, n2, rollContext);
        int n3;
        // Example: count 3 and group total 4 gives 12 when multiplying and 0 when dividing; a zero
        // total gives 0 instead of the ArithmeticException of integer division by zero.
        if (statType) {
            n3 = slice3.getCount() * rollTotal;
        }
        else if (rollTotal == 0) {
            n3 = 0;
        }
        else {
            n3 = slice3.getCount() / rollTotal;
        }
        slice3.setCount(n3);
        // Removes the group's k slices at n+1 through n+k, e.g. n 0 and a two-slice group removes
        // indices 1 and 2.
        dadoFormula.removeRange(n + 1, n + extractGroup.sliceCount());
        return dadoFormula;
    }

    /**
     * Joins the arguments with the pipe separator parseSlices splits on, e.g. a and b give a|b;
     * with no arguments the result is null.
     */
    public static String join(final String... array) {
        String s = null;
        for (int length = array.length, i = 0; i < length; ++i) {
            String str;
            if (s == null) {
                str = "";
            }
            else {
                str = s + "|";
            }
            s = str + array[i];
        }
        return s;
    }

    public static String evaluateText(final Context context, final String s) {
        return new DiceFormula(s).toDisplayString(context);
    }

    /**
     * Replaces the slice list; a blank string leaves it empty. Each pipe-separated piece is parsed
     * on its own, and a piece whose DiceSlice constructor throws is logged and skipped so the rest
     * still load.
     */
    private void parseSlices(final String s) {
        this.slices = new ArrayList<>();
        if (!AppUtils.hasNonBlankText(s)) {
            return;
        }
        if (s.contains("|")) {
            // The pipe is escaped because split takes a regular expression; split also drops
            // trailing empty pieces.
            for (final String s2 : s.split("\\|")) {
                try {
                    this.slices.add(new DiceSlice(s2));
                }
                catch (Exception ex) {
                    AppUtils.logDebug("Exception su DiceFormula.creaSliceDaFormula()");
                }
            }
        }
        else {
            try {
                this.slices.add(new DiceSlice(s));
            }
            catch (Exception ex2) {
                AppUtils.logDebug("DiceFormula.creaSliceDaFormula() exception: " + ex2.getMessage());
            }
        }
    }

    /**
     * Builds a new ParamStore with an entry for each level-based slice; when b is true, slices
     * that are also level content are left out.
     */
    public ParamStore collectSlices(final Context context, final boolean b) {
        final ParamStore rollContext = new ParamStore();
        if (this.hasSlices()) {
            for (int i = 0; i < this.getSlices().size(); ++i) {
                final DiceSlice slice = this.getSlices().get(i);
                if (slice.isLevelBased() && (!slice.isLevelContent() || !b)) {
                    rollContext.putFor(slice, null, context);
                }
            }
        }
        return rollContext;
    }

    /**
     * Concatenates each slice's serialized form, passing false only for the first slice; null or
     * empty slices give an empty string.
     */
    public String toFormulaString() {
        String string = "";
        if (this.slices != null && this.slices.size() > 0) {
            final Iterator<DiceSlice> iterator = this.slices.iterator();
            boolean thisSliceAdded = false;
            while (iterator.hasNext()) {
                string += iterator.next().serialize(thisSliceAdded);
                thisSliceAdded = true;
            }
        }
        return string;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Index of the first type-999 slice after n at parenthesis depth zero; removeSliceCount uses
     * it to span a whole parenthesised group.
     */
    public int findGroupEnd(final int n) {
        return this.findSliceOfType(n, 999, true);
    }

    /**
     * Scans after n for the first slice of type i at depth zero, tracking depth only when b is
     * true; depth is checked before it is updated, so matches inside nested parentheses are
     * skipped. Returns n when no slice follows n and the last index when none matches.
     */
    public int findSliceOfType(final int n, final int i, final boolean b) {
        if (this.slices == null || this.slices.size() <= n + 1) {
            return n;
        }
        int n2 = 0;
        for (int j = n + 1; j < this.slices.size(); ++j) {
            final DiceSlice slice = this.getSlice(j);
            if (n2 == 0 && slice.getType() == i) {
                return j;
            }
            if (b) {
                if (slice.isParenOpen()) {
                    ++n2;
                }
                else if (slice.isParenClose()) {
                    --n2;
                }
            }
        }
        return this.slices.size() - 1;
    }

    public DiceSlice getLastSlice() {
        if (this.slices.size() == 0) {
            return null;
        }
        return this.slices.get(this.slices.size() - 1);
    }

    /**
     * First index whose type is n and which is not in the excluded index list, or -1.
     */
    public int indexOfType(final int n, final ArrayList<Integer> list) {
        int n2 = -1;
        if (this.hasSlices()) {
            for (int i = 0; n2 == -1 && i < this.getSlices().size(); ++i) {
                if (this.getSlices().get(i).getType() == n && (list == null || !list.contains(i))) {
                    n2 = i;
                }
            }
        }
        return n2;
    }

    public DiceResult roll(final Context context, final boolean b, final ArrayList list, final String s, final int n, final ParamStore rollContext) {
        return this.evaluate(context, b, list, s, n, rollContext);
    }

    public int rollSimple(final Context context, final boolean b, final int n, final ParamStore rollContext) {
        return this.rollTotal(context, b, null, null, n, rollContext);
    }

    /**
     * Passes s as the only entry of the sources list and s2 as the description.
     */
    public int rollWithLabel(final Context context, final boolean b, final int n, final ParamStore rollContext, final String s, final String s2) {
        final ArrayList<String> list = new ArrayList<String>();
        list.add(s);
        return this.rollTotal(context, b, list, s2, n, rollContext);
    }

    public int rollTotal(final Context context, final boolean b, final ArrayList list, final String s, final int n, final ParamStore rollContext) {
        return this.roll(context, b, list, s, n, rollContext).getValue();
    }

    public CharacterSheet getSink() {
        return this.sink;
    }

    /**
     * Out-of-range indices give null instead of throwing, which removeSliceCount relies on when it
     * reads index - 1 at the start of the list.
     */
    public DiceSlice getSlice(final int n) {
        try {
            return this.slices.get(n);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * True when type-998 slices outnumber type-999 slices.
     */
    public boolean isFavorable() {
        return this.countType(999) < this.countType(998);
    }

    public void removeSlice(final int n) {
        this.removeSliceCount(n, 1);
    }

    /**
     * When the slice's subtractCount returns true the slice stays and nothing else changes;
     * otherwise it is removed, together with everything up to findGroupEnd when it opens a
     * parenthesis.
     */
    public void removeSliceCount(final int index, final int n) {
        final DiceSlice slice = this.getSlice(index);
        if (slice.subtractCount(n)) {
            return;
        }
        int end = index;
        if (slice.isParenOpen()) {
            end = this.findGroupEnd(index);
        }
        this.removeRange(index, end);
        final DiceSlice slice2 = this.getSlice(index);
        final DiceSlice slice3 = this.getSlice(index - 1);
        // A multiplicative slice that now begins the formula or directly follows an opening
        // parenthesis has its operator cleared to 0, e.g. removing index 0 of A, *B leaves B with
        // operator 0.
        if (slice2 != null && slice2.isMultOrDiv() && (slice3 == null || slice3.isParenOpen())) {
            slice2.setOperator(0);
        }
    }

    public void removeSliceFully(final int n) {
        this.removeSliceCount(n, this.getSlice(n).getCount());
    }

    /**
     * Removes indices n through i inclusive by deleting at n repeatedly as later slices shift
     * down; when i is below n nothing is removed.
     */
    public void removeRange(final int n, int i) {
        i = i - n + 1;
        while (i > 0) {
            this.slices.remove(n);
            --i;
        }
    }

    public int removeFirstOfType(final int n) {
        final int indexOfType = this.indexOfType(n, null);
        if (indexOfType != -1) {
            this.removeSliceFully(indexOfType);
        }
        // Returns the index the removed slice had, or -1 when no slice of type n exists.
        return indexOfType;
    }

    /**
     * Each slice goes through appendSlice, so only a type-0 slice equal to the current last one
     * merges; addAllDistinct instead merges with any equal slice.
     */
    public void appendAll(final DiceFormula dadoFormula) {
        final Iterator<DiceSlice> iterator = dadoFormula.getSlices().iterator();
        while (iterator.hasNext()) {
            this.appendSlice(iterator.next());
        }
    }

    public void addAllDistinct(final DiceFormula dadoFormula) {
        final Iterator<DiceSlice> iterator = dadoFormula.getSlices().iterator();
        while (iterator.hasNext()) {
            this.addOrMerge(iterator.next());
        }
    }

    /**
     * Only type-0 slices are matched, by equals; a match has the other slice's count subtracted
     * and is removed when subtractCount returns false.
     */
    public void removeMatching(final DiceFormula dadoFormula) {
        for (final DiceSlice slice : dadoFormula.getSlices()) {
            if (slice.getType() == 0 && this.slices.contains(slice)) {
                final DiceSlice slice2 = this.getSlice(this.slices.indexOf(slice));
                if (slice2.subtractCount(slice.getCount())) {
                    continue;
                }
                this.slices.remove(slice);
            }
        }
    }

    public DiceFormula setSink(final CharacterSheet fdp) {
        this.sink = fdp;
        return this;
    }

    /**
     * A type-1 slice following a type-1 last slice is merged by digit concatenation, e.g. values 1
     * then 2 give parseIntOr(1, "12"), i.e. 12; any other case appends.
     */
    public int addSliceMerged(final DiceSlice diceSlice, final boolean b) {
        if (diceSlice.getType() == 1 && this.hasSlices()) {
            final DiceSlice slice = this.getSlice(this.slices.size() - 1);
            if (slice.getType() != 1) {
                return this.appendSlice(diceSlice);
            }
            final int n = this.slices.size() - 1;
            final int value = slice.getValue();
            slice.setValue(AppUtils.parseIntOr(value, "" + value + diceSlice.getValue()));
            return n;
        }
        else {
            return this.appendSlice(diceSlice);
        }
    }

    /**
     * Counts opening and closing parentheses first, then appends type-999 slices until the closing
     * count plus the appended ones equals the opening count; counting finishes before appending,
     * so the loop never sees the list change.
     */
    public void normalizeDice() {
        if (this.getSlices() == null) {
            return;
        }
        int n = 0;
        int n2 = 0;
        for (final DiceSlice slice : this.getSlices()) {
            if (slice.isParenOpen()) {
                ++n;
            }
            else {
                if (!slice.isParenClose()) {
                    continue;
                }
                ++n2;
            }
        }
        while (n2 < n) {
            this.appendSlice(new DiceSlice(999, 1, 0));
            ++n2;
        }
    }

    /**
     * Returns the index of the slice that received the data, which is the last one whether it
     * merged or appended.
     */
    public int appendSlice(final DiceSlice diceSlice) {
        if (diceSlice.getType() == 0 && this.getLastSlice() != null && this.getLastSlice().equals(diceSlice)) {
            this.getLastSlice().addCount(diceSlice.getCount());
        }
        else {
            this.slices.add(diceSlice);
        }
        return this.slices.size() - 1;
    }

    /**
     * Unlike appendSlice, merges into the first equal slice of any type and returns its index.
     */
    public int addOrMerge(final DiceSlice diceSlice) {
        if (this.getSlices() == null) {
            return this.appendSlice(diceSlice);
        }
        for (int i = 0; i < this.slices.size(); ++i) {
            final DiceSlice slice = this.getSlice(i);
            if (slice.equals(diceSlice)) {
                slice.addCount(diceSlice.getCount());
                return i;
            }
        }
        return this.appendSlice(diceSlice);
    }

    /**
     * Appends one type-1 slice with the given faces per unit of total type-0 count, e.g. counts 2
     * and 3 append five slices; appendSlice never merges type-1 slices, so all five stay separate.
     */
    public void padWithDice(final int faces) {
        int i = 0;
        int n = 0;
        for (final DiceSlice slice : this.slices) {
            if (slice.getType() == 0) {
                n += slice.getCount();
            }
        }
        while (i < n) {
            this.appendSlice(new DiceSlice(1, 0, 1, faces, null));
            ++i;
        }
    }

    public DiceFormula resetAll() {
        if (this.hasSlices()) {
            for (final DiceSlice slice : this.getSlices()) {
                slice.clearCache();
            }
        }
        return this;
    }

    public boolean hasSlices() {
        return this.slices != null && this.slices.size() > 0;
    }

    public boolean containsType(final int n) {
        return this.containsTypeExcept(n, null);
    }

    public boolean containsTypeExcept(final int n, final ArrayList<Integer> list) {
        return this.indexOfType(n, list) != -1;
    }

    /**
     * False only when there are no slices or every slice is type 1 with operator 0.
     */
    public boolean hasNonZeroDice() {
        if (this.hasSlices()) {
            for (final DiceSlice slice : this.slices) {
                if (slice.getType() != 1 || slice.getOperator() != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean containsAnyLabel(final String... array) {
        if (this.hasSlices()) {
            for (int i = 0; i < this.getSlices().size(); ++i) {
                final DiceSlice slice = this.getSlices().get(i);
                if (slice.isStat() && AppUtils.containsString(array, slice.getStatKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasSpecialDice() {
        return this.containsType(2) || this.containsType(0) || this.containsType(3) || this.containsType(4);
    }

    public void finalizeSlices() {
        for (final DiceSlice slice : this.slices) {
            slice.halve();
        }
    }

    /**
     * No slices gives false, any slice that is not type 1 with operator 0 gives true, then a
     * single slice gives b and longer lists give b2.
     */
    public boolean pickBySize(final boolean b, final boolean b2) {
        if (!this.hasSlices()) {
            return false;
        }
        if (this.hasNonZeroDice()) {
            return true;
        }
        if (this.getSlices().size() == 1) {
            return b;
        }
        return b2;
    }

    public int getFaces() {
        return this.faces;
    }

    public ArrayList getSources() {
        return this.sources;
    }

    public ArrayList<DiceSlice> getSlices() {
        return this.slices;
    }

    public int sliceCount() {
        if (this.slices == null) {
            return 0;
        }
        return this.slices.size();
    }

    public int countType(final int n) {
        int n2 = 0;
        if (!this.hasSlices()) {
            return 0;
        }
        final Iterator<DiceSlice> iterator = this.getSlices().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getType() == n) {
                ++n2;
            }
        }
        return n2;
    }

    /**
     * One row per slice: its index as id, its describe text, and 3 for a parenthesis slice or 0
     * otherwise; the second describe flag is false for the first slice and right after an opener.
     */
    public Cursor toCursor(final Context context) {
        final MatrixCursor matrixCursor = new MatrixCursor(new String[] { "_id", "testoSlice", "recycler_tipo_gruppo_o_figlio" });
        if (this.slices != null && this.slices.size() > 0) {
            boolean thisSliceAdded = true;
            for (int i = 0; i < this.slices.size(); ++i) {
                final DiceSlice slice = this.slices.get(i);
                matrixCursor.addRow(new String[] { i + "", slice.describe(context, !thisSliceAdded, false, false), (slice.isParenthesis() ? 3 : 0) + "" });
                thisSliceAdded = slice.isParenOpen();
            }
        }
        return matrixCursor;
    }

    /**
     * Concatenates each slice's formatRoll text; evaluate hands this string to MathUtil for the
     * arithmetic total.
     */
    public String buildText(final Context context, final ParamStore rollContext) {
        String s = "";
        boolean b = true;
        final Iterator<DiceSlice> iterator = this.slices.iterator();
        while (iterator.hasNext()) {
            final DiceSlice slice = iterator.next();
            s += slice.formatRoll(context, this, rollContext, b);
            b = slice.isParenOpen();
        }
        return s;
    }

    /**
     * Same second flag as toCursor, with the third flag true only when that flag is true and the
     * slice is not a closing parenthesis.
     */
    public String toDisplayString(final Context context) {
        String s = "";
        if (this.slices != null) {
            boolean parenOpen = true;
            for (final DiceSlice diceSlice : this.slices) {
                s += diceSlice.describe(context, !parenOpen, !parenOpen && !diceSlice.isParenClose(), false);
                parenOpen = diceSlice.isParenOpen();
            }
        }
        return s;
    }
}
