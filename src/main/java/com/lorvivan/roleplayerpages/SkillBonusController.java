/*
 * Binds two seek bars and their labels to two per-character values, the skill cost multiplier and
 * the class skill bonus, which are stored in a CharacterSheet under pgprefs keys. A user drag
 * saves the new value, refreshes only that label and notifies the listener. refreshLabels reads
 * the values back with defaults 2 and 0 and writes the default when nothing is stored. The whole
 * view is hidden in mode 1 and shown in any other mode.
 */
package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class SkillBonusController {

    private Context context;
    private View rootView;

    private TextView multiplierText;
    private TextView bonusText;
    private SeekBar multiplierSeekBar;
    private SeekBar bonusSeekBar;

    private CharacterSheet prefs;
    private int mode;

    private Toggle listener;

    public SkillBonusController(Context context, View rootView, int mode, CharacterSheet prefs) {
        this.context = context;
        this.rootView = rootView;
        this.prefs = prefs;
        this.mode = mode;
        // Views must be bound before refreshLabels touches the text views and seek bars.
        bindViews();
        updateVisibility();
        refreshLabels(true, true);
    }

    public void attachSheet(CharacterSheet prefs) {
        this.prefs = prefs;
        refreshLabels(true, true);
    }

    public void setMode(int mode) {
        this.mode = mode;
        updateVisibility();
        // Both values are cleared on a mode change, so the refresh below writes back the defaults
        // 2 and 0.
        prefs.removeValue("pgprefs_skillCostMultiplier");
        prefs.removeValue("pgprefs_skillBonusSeDiClasse");
        refreshLabels(true, true);
    }

    public void setListener(Toggle listener) {
        this.listener = listener;
    }

    public void updateVisibility() {
        if (mode != 1) {
            rootView.setVisibility(View.VISIBLE);
        } else {
            rootView.setVisibility(View.GONE);
        }
    }

    private void bindViews() {
        multiplierText = rootView.findViewById(R.id.txtSkillMultiplier);
        bonusText = rootView.findViewById(R.id.txtSkillClassBonus);
        multiplierSeekBar = rootView.findViewById(R.id.seekbar);
        bonusSeekBar = rootView.findViewById(R.id.seekbar2);
        multiplierSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress in refreshLabels also fires this callback, with fromUser false;
                // checking the flag keeps programmatic updates from saving again and looping.
                if (fromUser) {
                    applyMultiplier(progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        bonusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    applyBonus(progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void applyMultiplier(int value) {
        saveMultiplier(value);
        refreshLabels(true, false);
        notifyListener();
    }

    private void applyBonus(int value) {
        saveBonus(value);
        refreshLabels(false, true);
        notifyListener();
    }

    private void saveMultiplier(int value) {
        // Values are stored as text in the "Personaggi" table; for example, progress 3 becomes
        // "3".
        prefs.setValue("pgprefs_skillCostMultiplier", "Personaggi", value + "");
    }

    private void saveBonus(int bonus) {
        prefs.setValue("pgprefs_skillBonusSeDiClasse", "Personaggi", bonus + "");
    }

    private void refreshLabels(boolean updateMultiplier, boolean updateBonus) {
        if (updateMultiplier) {
            int multiplier = prefs.getParsedIntValue("pgprefs_skillCostMultiplier", 2);
            // When nothing is stored, the default 2 is written so the saved value matches the
            // label; an empty sheet shows the label followed by 2 and then holds "2".
            if (!prefs.hasValue("pgprefs_skillCostMultiplier")) {
                saveMultiplier(2);
            }
            multiplierText.setText(context.getString(R.string.sheet_skillMultiplierNoClass2) + " " + multiplier);
            multiplierSeekBar.setProgress(multiplier);
        }
        if (updateBonus) {
            int bonus = prefs.getParsedIntValue("pgprefs_skillBonusSeDiClasse", 0);
            if (!prefs.hasValue("pgprefs_skillBonusSeDiClasse")) {
                saveBonus(0);
            }
            bonusText.setText(context.getString(R.string.sheet_skillBonusClass2) + " " + bonus + " " + context.getString(R.string.sheet_skillBonusClass3));
            bonusSeekBar.setProgress(bonus);
        }
    }

    private void notifyListener() {
        if (listener != null) {
            listener.isEnabled();
        }
    }
}
