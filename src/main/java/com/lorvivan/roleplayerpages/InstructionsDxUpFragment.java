/*
 * Instructions card variant that differs only in its card layout resource.
 */
package com.lorvivan.roleplayerpages;

public class InstructionsDxUpFragment extends InstructionsFragment {

    @Override public int getLayoutResId() { return R.layout.instructions_card_side_dxup; }
}
