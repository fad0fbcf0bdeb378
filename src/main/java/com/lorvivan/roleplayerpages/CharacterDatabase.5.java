package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CharacterDatabase extends SQLiteOpenHelper {

    private static String separator = " | ";
    private static String defaultText = Constants.DEFAULT_TEXT;

    // Colonna dell'edizione per ciascuna tabella dei contenuti
    public static final HashMap EDITION_COLUMN_BY_TABLE = new HashMap() {
        {
            put("Sources", "ed_pk");
            put("TipiPg", "edizione");
            put("Talenti", "edizione");
            put("Abilita", "edizione");
            put("Magie", "edizione");
            put("Oggetti", "edizione");
            put("Dadi", null);
        }
    };
    public SQLiteDatabase database;

    private void refreshBonusPg(boolean bookFeat, boolean bookSpell, boolean mat, boolean classFeature){
        // Column precedence is bookSpell, then mat, then classFeature, and otherwise in_pk. The `>
        // -1` filter relies on -1 being the default of these key columns, meaning "not linked".
        String varPgFkCol = bookSpell ? "taPg_pk" : (
                mat ? "mat_pk" : (
                        classFeature ? "liv_pk" : "in_pk"
                )
        );

        // Aggiorna i bonusPg locali con i valori dei bonusPg esterni dei personaggi importati come nuovi
        final String sqlQuery = "WITH bonusPgEsterni AS ("+
                "  SELECT visibile estVisibile"+
                "  ,cariche_res estCaricheRes"+
                "  ,numero_attivazioni estNumeroAttivaz"+
                "  ,p_pk idEstPg"+
                "  ,_id idEstBoPg"+
                "  ,formula_prerisolta estForPreRis"+
                // Con i LEFT join si ottengono gli id locali del personaggio e del bonusPg
                "  , idIntPg, soluzPg, idIntBoPg"+
                "  FROM esterno.BonusPersonaggi"+
                "  LEFT JOIN (SELECT id_locale idIntPg, id_esterno idEstPgJoin, soluzione soluzPg"+
                "  FROM GestioneImport WHERE tipo_contenuto = '#characters;'"+
                "  ) ON idEstPg = idEstPgJoin"+
                "  LEFT JOIN (SELECT id_locale idIntBoPg, id_esterno idEstBoPgJoin"+
                "  FROM GestioneImport WHERE tipo_contenuto = '#internal_bonusPG;'"+
                "  ) ON idEstBoPg = idEstBoPgJoin"+
                "  WHERE " + varPgFkCol + " > -1 AND soluzPg = '1_nuovo'"+
                "  ) UPDATE BonusPersonaggi SET visibile = (SELECT estVisibile FROM bonusPgEsterni WHERE _id = idIntBoPg )"+
                " , cariche_res = (SELECT estCaricheRes FROM bonusPgEsterni WHERE _id = idIntBoPg )"+
                " , numero_attivazioni = (SELECT estNumeroAttivaz FROM bonusPgEsterni WHERE _id = idIntBoPg )"+
                " , formula_prerisolta = (SELECT estForPreRis FROM bonusPgEsterni WHERE _id = idIntBoPg )"+
                " WHERE " + varPgFkCol + " > -1"+
                " AND EXISTS (SELECT 'topomao' FROM bonusPgEsterni WHERE _id = idIntBoPg)";

        getDatabase().execSQL(sqlQuery);
    }

    /**
     * Edition 0 is third and 1 is fifth. Any other value yields "--" without a resource lookup.
     */
    public static String getEditionName(Context context, int edition)
    {
        int strId;
        switch (edition)
        {
            case 0: strId = R.string.edition_third_name; break;
            case 1: strId = R.string.edition_fifth_name; break;
            default: return "--";
        }
        return context.getString(strId);
    }

    /**
     * With zero or negative charges the bonus and its character rows are set directly to the given
     * value.
     */
    private void refreshMagicBookCharges(int id, int caricheRes){
        // Con cariche positive le cariche residue delle righe collegate vengono limitate al nuovo valore

        if( caricheRes > 0 ){
            final Cursor featBookRows = getFeatCharges(Utils.cursorStringColumnJoin(queryBonusRows(""+id,null),0, true));

            if (featBookRows.moveToFirst()){
                for(int i = 0; i < featBookRows.getCount(); i++ ){
                    final int oldFeat = featBookRows.getInt(featBookRows.getColumnIndex("cariche_res"));
                    final int featPk = featBookRows.getInt(featBookRows.getColumnIndex("_id"));
                    final int bopgPk = featBookRows.getInt(featBookRows.getColumnIndex("bopg_pk"));

                    // If the stored residual is within the new limit, it is kept. Otherwise it is
                    // lowered to the limit, and the linked character bonus is updated too.
                    if( oldFeat <= caricheRes ){
                        updateCharacterBonus(featPk, caricheRes, oldFeat, 0,null,null,null,null);
                    } else {
                        updateCharacterBonus(featPk, caricheRes, caricheRes, 0,null,null,null,null);
                        updateBonusCharacter(""+bopgPk,caricheRes,null,null,null,null,null,null);
                    }

                    featBookRows.moveToNext();
                }
            }

            featBookRows.close();
        } else {
            setBonusCharges(id, caricheRes, caricheRes);
            updateBonusPersonaggi(""+id,caricheRes,null,null);
        }
    }

    public static int computeTotalValue(Context context, SQLiteDatabase dbLink, int id, boolean isNpg, String statKey, ArrayList<String> globalLists, String sceneSql, CharacterSheet selectedFeatSheet, CharacterSheet calculatedSheet){
        // The die type set depends on the caller. NPCs use {2, 11}. A call with no stat uses {1,
        // 9, 10}. A stat uses 1 plus its die size, or only 1 when the stat has none.
        final int []dieTypeArray;
        if (isNpg) {
            dieTypeArray = new int[] {2, 11};
        } else if (statKey == null) {
            dieTypeArray = new int[] {1, 9, 10};
        } else {
            Integer dieSize = CharacterStat.getDieSizeFor(statKey);
            dieTypeArray = dieSize == null ? new int[] {1} : new int[] {1, dieSize};
        }

        int result = 0;
        List<Bonus2> resultArray = loadBonuses(context,dbLink,id,dieTypeArray,statKey,true,true, globalLists, sceneSql,selectedFeatSheet,calculatedSheet);

        // Sommiamo tutti i bonus
        for (Bonus2 bo : resultArray)
        {
            result += bo.getPrecomputedValue();
        }

        return result;
    }

    // Carico i valori delle statistiche
    public static String[] getStatValues(SQLiteDatabase sql, int pgId, String statKey){
        final Cursor totCursor = queryStatRow(sql,pgId,statKey);
        final String [] result = new String[3];

        if( totCursor.moveToFirst()){
            result[0]=totCursor.getString(totCursor.getColumnIndex("valore_stat"));
            result[1]= totCursor.getInt(totCursor.getColumnIndex("modificatore_temp")) + "";
            result[2]=totCursor.getString(totCursor.getColumnIndex("note"));
        }

        totCursor.close();

        return result;
    }

    // Feat istanza
    public static void addFeatInstanceColumns(SQLiteDatabase db){
        // Inserimento in maniera sicura
        if( tableExists(db,"Talenti_Pg")){
            db.execSQL("ALTER TABLE Talenti_Pg ADD livello_istanza_feat INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE Talenti_Pg ADD descrizione_istanza_feat STRING;");
        }
    }

    // Reset evidenziazione inventario
    private static void resetInventoryHighlight(SQLiteDatabase database) {
        // Only rows whose flag holds the text 'FALSE' are turned into 0. Other values stay as they
        // are.
        if( !tablesExist(database,"Inventari")) {
            return;
        }

        final String sqlStatement2 = "UPDATE Inventari SET evidenzia = 0 " +
                " WHERE evidenzia = 'FALSE'";

        database.execSQL(sqlStatement2);
    }

    public static void upgradeDatabase(Context context, SQLiteDatabase db, int oldVersion, int newVersion, boolean migrateMode)
    {
        Utils.logDebug("Richiesto upgrade db da "+oldVersion+" a "+newVersion);

        // Ogni caso prosegue nei successivi per applicare tutti gli aggiornamenti mancanti
        switch(oldVersion){
            case 39:
                addLegacyColumns(db);
            case 40:
                addNoteColorColumn(db);
            case 41:
                reorderNotes(db);
            case 42:
                convertBooleanFlagsToText(db);
                addCustomColumns(db);
                addSpellbookVersionColumns(db);
                migrateMagiePower(db);
            case 43:
                addAbilityColumns(db);
            case 44:
                renamePlayerTypeNames(context, db);
            case 45:
                addIdTabContenutiColumn(db);
                populateTipiPgContentIds(context, db);
            case 46:
                createSpecializzazioniTable(db);
                addSpecializedTalentColumn(db);
            case 47:
                addDescrittoriColumn(db);
            case 48:
                createDadiTable(db);
            case 49:
                // Reset colonna id_dadi
                resetSpellDice(db);
            case 50:
                createEdizioniTable(context, db);
                addEditionColumns(db);  
            case 51:
                addShortRestColumn(db);
                addMagiePreparabiliFifth(db);
            case 52:
                addCharacterProficiencyColumn(db);
            case 53:
            	createSettingsTable(db);
            	saveSetting(db, "VersioneContenuti", "8");
            case 54:
            	addCaricheResCircoloColumns(db);
            case 55:
            	addDefaultColumns(db);
            case 56:
            	addTipoDescriptionColumn(db);
            case 57:
            	addPlayerColumns(db);
            case 58:
            	addSpellbookVisibleColumn(db);
            case 59:
                addSpellbookColumns(db);
            case 60:
                addIdTabContenutiToOggetti(db);
            case 61:
                resetAbilityStat(db);
                addImageColumn(db);
            case 62:
                importBundledSpells(context, db);
            // 63 and 64 share the same step.
            case 63:
            case 64:
                resetAbilityStat(db);
            case 65:
                normalizeDescriptors(db);
            case 66:
                addBonusItemCircoloColumn(db);
                syncItemBonusCircles(db);
            case 67:
            	addImportIdColumns(db);
            	fixInventorySlots(db);
                migrateSpellRows(db);
            case 68:
            	migrateSpellRows(db);
                addMagicBookColumns(db);
            case 69:
            	migrateSpellRows(db);
            	migrateCaricheOggetti(db);
            	migrateBonusOggetti(db);
            	addActivationModeColumns(db);
                migrateQuantityBonusType(db);
                migrateInventoryQuantity(db);
                migrateBonusPgKeys(db);
            case 70:
                migrateAbilityLinks(db);
            case 71:
                addNoteColumns(db);
            case 72:
                addBonusDisabledColumns(db);
                addSkillProficiencyColumn(db);
                addBonusDisabledColumns2(db);
            case 73:
                addFeatInstanceColumns(db);
                addTalentOriginColumn(db);
            case 74:
                resetCircleCharges(db);
            case 75:
                addPowerCostColumn(db);
            case 76:
                addLivelloClasseToBonusMalus(db);
                addStandaloneColumn(db);
            case 77:
                updateSpellbookPowerCost(db);
            case 78:
                addSelectedStatColumn(db);
            	migrateAttackStats(context,db);
                migrateAttackRows(db);
                addSavingThrowColumns(db);
            case 79:
            	addBonusVisibilityColumn(db);
            case 80:
            	addNoteTagColumns(db);
            case 81:
            	addBonusMalusColumns(db);
            case 82:
            	migrateDamageBonusKeys(db);
            case 83:
            	addTalentKeyColumns(db);
            case 84:
            	addDefaultVisibilityColumn(db);
                recalculateBonusValues(db);
            case 85:
            	addCharacterSlots(db);

                // In migrateMode the orphan cleanup here and the import flag columns at 86 are
                // skipped, while the other steps of these versions still run.
                if( !migrateMode ){
                    removeOrphanedRecords(db);
                }
            case 86:
                if( !migrateMode ){
                    addImportFlagColumns(db);
                }
            	addImportIdColumnsIfMissing(db);
            case 87:
            	createSourcesTable(db);
            	migrateSourceColumns(context,db);
            case 88:
            	setTalentsUsable(db);
            case 89:
            	addInventoryNoteColumn(db);
            	addDefaultVisibilityColumn(db);
            case 90:
            	addAttackStatBonuses(db);
            // 91 and 92 share the same step.
            case 91:
            case 92:
                categorizeItemTypes(db);
            case 93:
            	addNameAsciiColumn("Magie","nome",db);
            case 94:
            	addNameAsciiColumn("TipiPg","Nome",db);
            	addNameAsciiColumn("Note","Titolo",db);
            	addNameAsciiColumn("Abilita","nome",db);
            	addNameAsciiColumn("Sources","nome",db);
            	addNameAsciiColumn("Personaggi","nome",db);
                addNameAsciiColumn("Talenti","nome",db);
                addNameAsciiColumn("Oggetti","nome",db);
                addNameAsciiColumn("Dadi","Nome",db);
            case 95:
            	addNameAsciiColumn("GestioneImport","testo_est_1",db);
            case 96:
            {
                migrateSelectedIds(db);
            }
            case 97:
                addVisibilityColumn("Inventari",db);
                addVisibilityColumn("LibroMagie",db);
                addVisibilityColumn("Talenti_Pg",db);
            case 98:
                repairMissingLevels(db);
            case 99:
                addMoreInfoImage(db,context);
            case 100:
                addSpellbookMulticlass(db);
            case 101:
                addCantripsPreparableColumn(db);
            case 102:
                resetInventoryHighlight(db);
            case 103:
                createActiveSpellsTable(db);
                addFormulaModeColumn(db);
                addMatKeyColumns(db);
                addTypeKeyColumns(db);
                addIdImportazioneColumn(db);
                addActivationModeMinMax(db);
            case 104:
                addRemainingColumns(db);

        }
    }

    /**
     * Reads from the attached esterno schema when fromExternal is true. Returns an empty string
     * when no talent has this id.
     */
    public static String getTalentName(SQLiteDatabase dbConnection, boolean fromExternal, int taPgId){
        String nameResult = "";

        Cursor cursorTaName = dbConnection.rawQuery("SELECT nome FROM "+(fromExternal ? "esterno." : "")+"Talenti WHERE _id = " + taPgId,null);

        if( cursorTaName.moveToFirst() ){
            nameResult = cursorTaName.getString(0);
        }

        cursorTaName.close();

        return nameResult;

    }

    /**
     * The remaining memory never drops below zero. For example, 5 minus 8 stores 0, while 5 minus
     * 2 stores 3. The return value is the number of LibroMagie rows with this bopg_pk that were
     * updated.
     */
    private int consumeBookMemory(int libroId, int consumesValues){
        // SCALARE IL CONSUMO
        int sottrai = getBookMemory(libroId) - consumesValues;

        if(sottrai < 0){
            sottrai = 0;
        }

        setBookMemory(libroId,sottrai);

        // Restituisce il numero di righe aggiornate
        final String consumoWhereQuery = "bopg_pk" + " = " + libroId;
        ContentValues briciole = new ContentValues();
        briciole.put("memoria_residua",sottrai);
        return getDatabase().update("LibroMagie", briciole, consumoWhereQuery, null);
    }

    private static void addBonusMalusColumns(SQLiteDatabase db){
        if( tableExists(db,"BonusMalus") ){
            db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} STRING;", "BonusMalus",  "note_bonus"));
            db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT 0;", "BonusMalus",  "differenza_set"));
        }
    }

    /**
     * Only abilities whose stat is 0 are moved to stat 4.
     */
    private static void resetAbilityStat(SQLiteDatabase db) {
        ContentValues valoriAggiornati = new ContentValues();
        valoriAggiornati.put("stat", 4);

        db.update("Abilita", valoriAggiornati, "stat = 0", null);
    }

    /**
     * Opens the encrypted CharacterManager.db database.
     * @param context Android context.
     * @return open database connection.
     */
    public static SQLiteDatabase openCharacterDatabase(Context context) {
        // The path is resolved inside the app's private database directory.
        String path = context.getDatabasePath("CharacterManager.db").getAbsolutePath();
        return openEncryptedDatabase(path, interleaveCharSources());
    }

    /**
     * Returns -1 when no bonus row has this id.
     */
    public static int getBonusCharges(SQLiteDatabase db, int id) {
        int result = -1;
        Cursor c = db.rawQuery("SELECT cariche_res FROM BonusPersonaggi WHERE _id = " + id, null);
        if (c.moveToFirst())
        {
            result = c.getInt(0);
        }
        c.close();

        return result;
    }

    /**
     * Operazione selects how values are combined: 0 sum, 1 comma concatenation, 2 maximum, 3
     * minimum, 4 first value. Any other code ignores every value. The returned array holds the
     * combined value, the temporary modifier, the note and the total from computeTotalValue. The
     * result is null when the character has no row for this stat.
     */
    public static String[] computeStatSummary(SQLiteDatabase db, Context context, int idPg, String tipoStat,
                                              int Operazione, boolean previewEnabled, boolean mostraBonusCheck, boolean risolviDadi, boolean both,
                                              ArrayList<String> globalLists, String sceneSql, CharacterSheet formulaRef) {
        // The stat key is added before the bonuses are loaded, so loadBonuses and the dice rolls
        // receive it in the list.
        globalLists = Utils.appendUnique(globalLists, tipoStat);

        Cursor cStat = queryStatRow(db, idPg, tipoStat);
        List<Bonus2> bonusList = new ArrayList<>();

        if (mostraBonusCheck) {
            bonusList = loadBonuses(context, db, idPg, new int[]{6}, tipoStat, true, previewEnabled, globalLists, sceneSql, formulaRef, formulaRef);
        }

        if (!cStat.moveToFirst()) {
            cStat.close();
            return null;
        }

        String statModEquipG = cStat.getString(cStat.getColumnIndex("modificatore_temp"));
        String cellValue = cStat.getString(cStat.getColumnIndex("note"));

        int totalRows = cStat.getCount();
        int globalListsSize = totalRows + bonusList.size();
        String stringBonus = "";

        int i2 = 0; // Indice nella lista dei bonus
        // Positions below totalRows walk the stat cursor. Later positions walk bonusList through
        // i2. Each index advances only its own source.
        for (int i = 0; i < globalListsSize; i++) {
            boolean fromCursor = i < totalRows;
            Bonus2 statoBo = null;
            if (!fromCursor) {
                statoBo = bonusList.get(i2);
            }

            String val = buildCellValue(context, fromCursor, cStat, statoBo, previewEnabled);

            if (val != null) {
                // When risolviDadi is set it wins and the roll total replaces the formula. Only
                // with both alone does the formula's display text replace it.
                if ((risolviDadi || both) && Utils.hasNonBlankText(val)) {
                    DiceFormula bw = new DiceFormula(val);
                    if (bw.pickBySize(false, false)) {
                        if (risolviDadi) {
                            val = "" + bw.rollTotal(context, false, globalLists, sceneSql, idPg, null);
                        } else if (both) {
                            val = "" + bw.toDisplayString(context);
                        }
                    }
                }

                boolean operationSuccessful = true;

                switch (Operazione) {
                    case 0: // Somma
                        try {
                            if (stringBonus.equals("")) {
                                stringBonus = "" + Integer.parseInt(val);
                            } else {
                                stringBonus = "" + (Integer.parseInt(stringBonus) + Integer.parseInt(val));
                            }
                        } catch (Exception e) {
                            operationSuccessful = false;
                        }
                        break;
                    case 2: // Massimo
                        try {
                            if (stringBonus.equals("")) {
                                stringBonus = "" + Integer.parseInt(val);
                            } else {
                                stringBonus = "" + Math.max(Integer.parseInt(stringBonus), Integer.parseInt(val));
                            }
                        } catch (Exception e) {
                            operationSuccessful = false;
                        }
                        break;
                    case 3: // Minimo
                        try {
                            if (stringBonus.equals("")) {
                                stringBonus = "" + Integer.parseInt(val);
                            } else {
                                stringBonus = "" + Math.min(Integer.parseInt(stringBonus), Integer.parseInt(val));
                            }
                        } catch (Exception e) {
                            operationSuccessful = false;
                        }
                        break;
                }

                // A value that fails to parse in modes 0, 2 or 3 is comma-joined instead. After
                // that, stringBonus itself no longer parses, so every later value is concatenated
                // as well.
                if (Operazione == 1 || !operationSuccessful) {
                    // Concatenazione
                    stringBonus = Utils.joinWithComma(stringBonus, val);
                } else if (Operazione == 4 && stringBonus.equals("")) {
                    // Primo valore disponibile
                    stringBonus = val;
                    // In mode 4 the first non-null value ends the loop, even an empty one. The
                    // cursor is still closed below.
                    break;
                }

                if (fromCursor) {
                    cStat.moveToNext();
                } else {
                    i2++;
                }

            } else {
                if (fromCursor) {
                    cStat.moveToNext();
                } else {
                    i2++;
                }
            }
        }

        String[] ret = new String[4];
        ret[0] = stringBonus;
        ret[1] = statModEquipG;
        ret[2] = cellValue;
        ret[3] = computeTotalValue(context, db, idPg, false, tipoStat, null, sceneSql, formulaRef, formulaRef) + "";
        cStat.close();
        return ret;
    }

    // Colonne tp_pk e liv_pk per i bonus
    private static void addTypeKeyColumns(SQLiteDatabase database){
        if( tableExists(database,"BonusMalus") ){
            // A default of -1 marks rows with no link, matching the `> -1` filters in
            // refreshBonusPg.
            database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT -1;", "BonusMalus", "tp_pk"));
        }
        if( tableExists(database,"BonusPersonaggi") ){
            database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT -1;", "BonusPersonaggi", "liv_pk"));
        }
    }

    /**
     * Opens an encrypted database at the given path.
     * @param path absolute file path.
     * @return open database connection.
     */
    public static SQLiteDatabase openDatabaseAt(String path) {
        return openEncryptedDatabase(path, interleaveCharSources());
    }

    // PULIZIA LIBRO MAGIE
    public static void cleanMagicBook(SQLiteDatabase dbConnection, boolean isSelezionaDelete, boolean isAutoSet, boolean isSelezionaMulti){

        // Auto-setting always implies the delete pass. The delete runs after the circle update, so
        // spells pushed above the ninth circle by metamagic are removed.
        if( isAutoSet ){ isSelezionaDelete = true;}

        // AUTO-SETTAGGIO DEL CIRCOLO delle magie con metamagia
        if( isAutoSet){
            // A metamagic row (meta >= 0) gets the circle of its base row plus the handicap of the
            // talent instance that meta points to. A base row is one with the same spell, class
            // and character and with meta NULL or negative. Both EXISTS clauses leave rows
            // unchanged when either part is missing, instead of writing NULL.
            String optionalCircoloTalentoQuery = "UPDATE LibroMagie SET \tcircolo = (SELECT tabLibro.circolo                   FROM \tLibroMagie tabLibro                    WHERE \tLibroMagie.id_magia = tabLibro.id_magia                   AND \tLibroMagie.id_tipoPg = tabLibro.id_tipoPg                   AND \tLibroMagie.id_pg = tabLibro.id_pg                   AND \t(tabLibro.meta IS NULL OR tabLibro.meta <0 )                   ) +                 (SELECT tabTalenti.handicap                   FROM \tTalenti tabTalenti, Talenti_Pg tabTalentiPg                   WHERE \ttabTalentiPg.ta_pk = tabTalenti._id\t                AND \ttabTalentiPg._id = LibroMagie.meta                 ) WHERE \t(meta IS NOT NULL AND meta >= 0) AND \tEXISTS   (SELECT 'topomao'                   FROM \tLibroMagie tabLibro                    WHERE \tLibroMagie.id_magia = tabLibro.id_magia                   AND \tLibroMagie.id_tipoPg = tabLibro.id_tipoPg                   AND \tLibroMagie.id_pg = tabLibro.id_pg                   AND \t(tabLibro.meta IS NULL OR tabLibro.meta <0 )                 ) AND \tEXISTS   (SELECT 'topomao'                   FROM \tTalenti tabTalenti, Talenti_Pg tabTalentiPg                   WHERE \ttabTalentiPg.ta_pk = tabTalenti._id\t                AND \ttabTalentiPg._id = LibroMagie.meta                 )";

            dbConnection.execSQL(optionalCircoloTalentoQuery);
        }

        // CANCELLAZIONE
        if( isSelezionaDelete){
            // Elimina le magie oltre il nono circolo, le metamagie senza memoria e quelle di talenti non metamagici
            String talentoVuotoDeleteQuery = "DELETE FROM LibroMagie  WHERE circolo > 9  OR (meta IS NOT NULL AND meta >= 0 AND memoria_totale <1) OR meta IN (     SELECT DISTINCT tabTalentiPg._id     FROM LibroMagie tabLibro, Talenti tabTalenti, Talenti_Pg tabTalentiPg    WHERE tabTalenti._id = tabTalentiPg.ta_pk     AND tabLibro.meta = tabTalentiPg._id     AND tabTalenti.metamagia LIKE 'false' ) ";

            dbConnection.execSQL(talentoVuotoDeleteQuery);
        }
    }

    // Colonne m_pk e mat_pk per i bonus
    private static void addMatKeyColumns(SQLiteDatabase database){
        if( tableExists(database,"BonusMalus") ){
            database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT -1;", "BonusMalus", "m_pk"));
        }
        if( tableExists(database,"BonusPersonaggi") ){
            database.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} INTEGER DEFAULT -1;", "BonusPersonaggi", "mat_pk"));
        }
    }

    /**
     * Every spell is unlinked from its dice, because no WHERE clause is given.
     */
    private static void resetSpellDice(SQLiteDatabase db) {
        ContentValues valoriAggiornati = new ContentValues();
        valoriAggiornati.put("id_dadi", -1);

        db.update("Magie", valoriAggiornati, null, null);
    }

    /**
     * Opens an encrypted database.
     * @param path absolute file path.
     * @param key encryption key.
     * @return open database connection.
     */
    public static SQLiteDatabase openEncryptedDatabase(String path, String key) {
        // The database is opened read-write without a create flag, so the file must already exist.
        return SQLiteDatabase.openDatabase(path,key,null,SQLiteDatabase.OPEN_READWRITE);
    }

    public static String getSourceNames(SQLiteDatabase db, boolean isExternal, String id, String defaultSource){

        // id is a comma-separated list of ids inserted directly into the IN clause.
        final Cursor fontiCursor = db.rawQuery("SELECT group_concat (distinct nome) FROM "+(isExternal ? "esterno." : "" )+ "Sources WHERE _id IN (" + id + ")", null );

        if( fontiCursor.moveToFirst()){
            defaultSource = fontiCursor.getString(0);
        }

        fontiCursor.close();

        return defaultSource;
    }

    /**
     * The stat type is bound as a parameter. The caller owns the returned cursor and must close
     * it.
     */
    public static Cursor queryStatRow(SQLiteDatabase db, int idPg, String tipoStat) {
        final String sqlQuery = "SELECT valore_stat, modificatore_temp, note, stat_selezionata"
                + " FROM Personaggi WHERE id_pg = " + idPg
                + " AND tipo_stat = ?";

        return db.rawQuery(sqlQuery, new String[]{String.valueOf(tipoStat)});
    }

    /**
     * Runs a DatabaseWriteTask with the two given arguments.
     * @param firstArgument first argument of the task.
     * @param secondArgument second argument of the task.
     */
    public static void executeTask(SQLiteDatabase database, String firstArgument, String secondArgument) {
        new DatabaseWriteTask(database).execute(firstArgument, secondArgument);
    }

    private static void addAbilityColumns(SQLiteDatabase db){
        // Abilità di classe
        db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} BOOLEAN NOT NULL DEFAULT FALSE;", "AbilitaPg",  "di_classe"));
        // Visibilità
        db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD {1} BOOLEAN NOT NULL DEFAULT TRUE;", "AbilitaPg",  "visibile"));
    }

    private static void normalizeDescriptors(SQLiteDatabase db) {
        // The order of the replacements matters. The longer ", and " and ", or " must go before ",
        // ", or they would leave "|and " behind. For example, "fire, and cold" becomes
        // "fire|cold", and "a, b or c" becomes "a|b|c".
        final String sqlQuery = "UPDATE Magie SET descrittori = replace(descrittori, '%1$s', '|');";

        db.rawExecSQL(String.format(sqlQuery, ", and "));
        db.rawExecSQL(String.format(sqlQuery, ", or "));
        db.rawExecSQL(String.format(sqlQuery, ", "));
        db.rawExecSQL(String.format(sqlQuery, " and "));
        db.rawExecSQL(String.format(sqlQuery, " or "));
    }

    /**
     * Personaggi rows are keyed by id_pg, while other tables use _id. id may be a comma-separated
     * list. The time is stored in milliseconds since the epoch.
     */
    public static void touchLastModified(SQLiteDatabase db, String table, String id) {
        String idQuery = "_id IN (" + id + ")";
        if ("Personaggi".equals(table)) {
            idQuery = "id_pg IN (" + id + ")";
        }
        ContentValues values = new ContentValues();
        values.put("last_modified", new Date().getTime());
        db.update(table, values, idQuery, null);
    }
}
