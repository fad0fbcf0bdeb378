package com.lorvivan.roleplayerpages;

import android.content.Context;

import java.util.ArrayList;

class RollItem {
	private String type;
    String cachedResult, rollFormula, rollResult;
    boolean locked;
    boolean hidden;
    boolean visible;
	boolean isBonusFlag, isCharacterFlag;
	boolean showCached;

	private String name, note;
	private int value;
	private boolean selected = false;
	
	int index = -1;
	
	/**
	 * Converte un bonus index in un valore utilizzabile dalla lista unendolo agli altri attributi
	 */
	 public static int bonusOffset(int index) {
	     return index + 5;
     }
	
	/**
	 * A saved result takes precedence over the formula. The outcome is written back to whichever
	 * field was read. With nothing to roll the item is returned unchanged. If pickBySize fails,
	 * the text is stored back as it was.
	 */
	public RollItem roll(Context context, int main_select_id, CharacterSheet character, String completeFormula, int level, boolean overwriteCache, boolean savePreviousFormula) {
		boolean isFormula = false; // indica se la formula o il risultato precedentemente salvati sono utilizzati
        // Init data
        showCached = overwriteCache;
        index = level;
		String formula; // formula attualmente in uso
		if(AppUtils.hasNonBlankText(rollResult)) {
			formula = rollResult;
		    isFormula = true;
		}
		else {
		    formula = rollFormula;
		    if(!AppUtils.hasNonBlankText(formula)) {
		        return this;
            }
		}
		boolean isCharacterData = isCharacter();
		DiceFormula formData = new DiceFormula(formula).setSink(character);
		if(formData.pickBySize(false, false)) {
			cachedResult = formula;
			// In cached mode the display string is shown instead of rolling. cachedResult keeps
			// the raw text either way.
			if(showCached) {
				formula = formData.toDisplayString(context);
			}
			else {
			    if(savePreviousFormula) {
			        name = formData.toDisplayString(context);
                }
				if(isCharacterData) {
					ArrayList<String> extraInfo = new ArrayList<String>();
					if(AppUtils.hasNonBlankText(completeFormula)) {
						extraInfo.add(completeFormula);
					}
					formula = formData.rollTotal(context, false, extraInfo, null, main_select_id, new ParamStore(level, context)) + "";
				}
				else {
					formula = formData.rollSimple(context, false, main_select_id, new ParamStore(level, context)) + "";
				}
			}
		}
		if(isFormula) {
			rollResult = formula;
		}
		else {
			rollFormula = formula;
		}
        return this;
	}
	
	public int getDisplayValue() {
        return isBonus() ? value - 5 : value;
	}
    
    public int getValue() {
        return value;
    }

    /*
    * Return the name, followed by the note in brackets if present
    * */
    public String getLabel() {
		return AppUtils.hasNonBlankText(note) ? name + " [" + note + "]" : name;
	}
	
	/**
	 * The separator is "|", or "+" in final form. For example, result "7" with formula "1d6+1"
	 * gives "7|1d6+1" or "7+1d6+1". Non-bonus items return null when onlyBonus is set, and empty
	 * text becomes "0".
	 */
	public String getResultText(boolean finalForm, boolean onlyBonus) {
		String result = "";
        String secondaryChar = "|";
		if(finalForm) {
		    secondaryChar = "+";
        }
        // Filtering
        if(onlyBonus && !isBonusFlag) {
            return null;
        }
        // Basic score to sum
		if (cachedResult != null && showCached && !finalForm) {
			result += cachedResult;
		}
		else if(AppUtils.hasNonBlankText(rollResult)) {
			result += rollResult;
        }
		else if(AppUtils.hasNonBlankText(rollFormula)) {
			result += rollFormula;
        }
        // Complete result
		if(AppUtils.hasNonBlankText(rollResult) && AppUtils.hasNonBlankText(rollFormula)) {
	        result += secondaryChar + rollFormula;
        }

        return AppUtils.hasNonBlankText(result) ? result : "0";
	}
    
    public boolean isSelected() {
        return selected;
    }

    /*
    * Check if the other item has the same label and the same kind
    * */
	public boolean sameAs(RollItem roll) {
        if(getLabel() != null && roll.getLabel() != null && getLabel().equals(roll.getLabel())) {
            if(isCharacter() && roll.isCharacter()) {
				return true;
			}
			if(isBonus() && roll.isBonus()) {
				return true;
			}
		}
		return false;
	}

	public boolean isBonus() {
		return type != null && type.equals("BonusPersonaggi");
	}
    
    public boolean isCharacter() {
        return type != null && type.equals("Personaggi");
    }
    
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
	 * Classe per implementare la lista di elementi nel roller con proprietà aggiuntive rispetto al tiro ma utilizzato comunque come tiro
	 * @param sqlId
	 * @param type
	 * @param nome
	 * @param nota
	 * @param rollFormula
	 * @param rollResult
	 * @param bonus
	 * @param personaggio
	 * @param reserved not used
	 * @param ast_locked
	 * @param ast_hidden
	 * @param ast_visible
	 */
    RollItem(int sqlId, String type, String nome, String nota, String rollFormula, String rollResult, boolean bonus, boolean personaggio, boolean reserved, boolean ast_locked, boolean ast_hidden, boolean ast_visible) {
		this.type = type;
        // type must be assigned first, because isBonus reads it to decide the offset.
        this.value = isBonus() ? bonusOffset(sqlId) : sqlId;
		this.name = nome;
		this.rollFormula = rollFormula;
		this.rollResult = rollResult;
		cachedResult = null;
		isBonusFlag = bonus;
		isCharacterFlag = personaggio;
		hidden = ast_hidden;
		locked = ast_locked;
		visible = ast_visible;
		this.note = nota;
		showCached = false;
	}
}
