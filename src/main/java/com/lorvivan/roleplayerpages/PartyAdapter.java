/*
 * Adapts a party cursor to a recycler list with three view types: full member rows (0), compact
 * rows (3) and a footer (9), each mapped to a layout in the constructor. Rows are bound from
 * cursor columns laid out by getColumns and buildRow. The footer is bound from flags set through
 * the setters. Full rows get a ButtonPanel whose choices re-enter onItemBound as action codes.
 * onItemBound handles the save code 10 and the edit code 8 itself, then forwards to the external
 * InventoryItemListener when the adapter is enabled.
 */
package com.lorvivan.roleplayerpages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

class PartyAdapter extends RecyclerEngine {
	/**
	 * Receives clicks, long clicks and bound codes; each forward also requires isEnabled(), and a
	 * null listener stops forwarding.
	 */
	private InventoryItemListener listener;
	
    private String idColumn = "_id";
	/**
	 * Maps view-type keys "0", "3" and "9", stored as strings, to layout resources; filled in the
	 * constructor before init receives it.
	 */
	private ContentValues defaultValues = new ContentValues();

	/**
	 * Column order is the contract for buildRow: id, title, subtitle, icona, isPgAttuale, isNPC,
	 * then the holder view type.
	 */
	public static String[] getColumns() {
		return new String[] {
			"_id",
			"title",
			"subtitle",
			"icona",
			"isPgAttuale",
			"isNPC",
			"recycler_tipo_gruppo_o_figlio"
		};
	}

    /**
     * Produces one row in getColumns order, all as strings: the subtitle argument fills the title
     * column, and the initiative fills the subtitle column, which updateSubtitle reads back as a
     * double. Example: buildRow(5, "Rogue", 12.5, bytes, true, false, false) gives {"5", "Rogue",
     * "12.5", <base64>, "true", "false", "0"}.
     */
    public static String[] buildRow(int rowId, String subtitle, double initiative, byte[] iconBytes, boolean isCurrentMember, boolean isNpc, boolean compactLayout) {
        String encodedImage = AppUtils.base64Encode(iconBytes, false);
        // The last column selects the view type: 3 binds as a compact row and 0 as a full row,
        // matching the layout keys in defaultValues.
        int holderType = compactLayout ? 3 : 0;
        return new String[] { rowId + "", subtitle, initiative + "", encodedImage, isCurrentMember + "", isNpc + "", holderType + "" };
    }

    /**
     * Tints the current member's row with the divider color attribute and every other row with the
     * card background, so a recycled row is reset either way.
     */
    private void updateDividerBackground(boolean isCurrentMember, PartyViewHolder holder) {
        View rowLayout = holder.rowLayout;
        tintView(rowLayout, isCurrentMember ? R.attr.mio_attr_divider_color : R.attr.cardBackgroundColor);
    }

    /**
     * Two or more rows count as a group; this gates the footer's chat button and
     * hasMultipleMembers.
     */
    private boolean hasGroupOfPlayers(int rowCount) {
        return rowCount >= 2;
    }

    /**
     * Loads the row's encoded icon from the icona column, with a red placeholder for NPCs and a
     * blue one for players, and sets the row name as the label on iconText.
     */
    private void updateIcon(PartyViewHolder holder, String rowName, boolean isCurrentMember, boolean isNpcAttr) {
        String iconText = getString(cursor.getColumnIndex("icona"), holder, false);
        int colorResId = isNpcAttr ? R.color.md_red_200 : R.color.md_blue_200;
        holder.iconImage.loader.setPlaceholder(new ColorDrawable(ContextCompat.getColor(getContext(), colorResId)));
        holder.iconImage.loader.setLabel(holder.iconText, rowName);
        holder.iconImage.loader.loadFromEncodedString(iconText, 1);
    }

    private void updateSubtitle(PartyViewHolder holder) {
        // The subtitle column holds the initiative (see buildRow), read as a double.
        double value = getDouble(cursor.getColumnIndex("subtitle"), holder, false, false);
        String textVal = AppUtils.formatDecimal(value, 2);
        // Splits on whichever decimal separator the formatted text uses. The dot is escaped
        // because split takes a regex, where a bare dot matches any character. Example: "12,50"
        // gives "12" and "50". Reading index 1 expects the formatted text to contain a separator.
        String[] valParts = textVal.split(textVal.contains(",") ? "," : "\\.");
        holder.initiativeValue.setText(valParts[0]);
        holder.initiativeDecimals.setText(valParts[1]);
        // Compact rows (type 3) never look up initiativeInput, so it is null there.
        if(holder.initiativeInput != null) {
            holder.initiativeInput.setText(textVal);
        }
    }

    /**
     * Stores the typed text as the holder extra "iniziativa" and returns the row to display mode;
     * reached through code 10, the save button's registered code.
     */
    private void saveInitiative(PartyViewHolder holder) {
        holder.putExtraString("iniziativa", holder.initiativeInput.getText().toString());
        AppUtils.collapseView(getContext(), holder.initiativeInput);
        setEditState(holder, false);
    }

    /**
     * Swaps between edit mode (save button, description and input shown) and display mode (integer
     * and decimal labels shown); only type 0 holders look up these views.
     */
    private void setEditState(PartyViewHolder holder, boolean enabled) {
        View saveButton = holder.saveButton;
        if(enabled) {
            saveButton.setVisibility(View.VISIBLE);
            holder.initiativeDesc.setVisibility(View.VISIBLE);
            holder.initiativeInput.setVisibility(View.VISIBLE);
            holder.initiativeValue.setVisibility(View.GONE);
            holder.initiativeDecimals.setVisibility(View.GONE);
        } else {
            saveButton.setVisibility(View.GONE);
            holder.initiativeDesc.setVisibility(View.GONE);
            holder.initiativeInput.setVisibility(View.GONE);
            holder.initiativeValue.setVisibility(View.VISIBLE);
            holder.initiativeDecimals.setVisibility(View.VISIBLE);
        }
        holder.initiativeInput.setClickable(enabled);
    }

    /**
     * When the message has text, shows it after the instructions symbol string and a line break;
     * otherwise hides the hint view.
     */
    private void showInstructions(PartyViewHolder holder, String message) {
        if(AppUtils.hasNonBlankText(message)) {
            holder.zenHint.setVisibility(View.VISIBLE);
            holder.zenHint.setText(AppUtils.appendNewline(getContext().getString(R.string.symbol_cuteface_instructions)) + message);
        } else {
            holder.zenHint.setVisibility(View.GONE);
        }
    }

    /**
     * Each flag switches its footer buttons between VISIBLE and GONE: invite also drives add, and
     * create also drives join. These buttons exist only in type 9 holders.
     */
    private void setVisibleButtons(PartyViewHolder holder, boolean login, boolean create, boolean invite, boolean chat, boolean retry, boolean beta) {
        // Login
        if(login) {
            holder.loginButton.setVisibility(View.VISIBLE);
        }
        else {
            holder.loginButton.setVisibility(View.GONE);
        }
        // Chat
        if(chat) {
            holder.chatButton.setVisibility(View.VISIBLE);
        }
        else {
            holder.chatButton.setVisibility(View.GONE);
        }
        // Invite
        if(invite) {
            holder.inviteButton.setVisibility(View.VISIBLE);
            holder.addButton.setVisibility(View.VISIBLE);
        }
        else {
            holder.inviteButton.setVisibility(View.GONE);
            holder.addButton.setVisibility(View.GONE);
        }
        // Create
        if(create) {
            holder.createButton.setVisibility(View.VISIBLE);
            holder.joinButton.setVisibility(View.VISIBLE);
        }
        else {
            holder.createButton.setVisibility(View.GONE);
            holder.joinButton.setVisibility(View.GONE);
        }
        // Retry
        if(retry) {
            holder.retryButton.setVisibility(View.VISIBLE);
        }
        else {
            holder.retryButton.setVisibility(View.GONE);
        }
        // Beta
        if(beta) {
            holder.betaButton.setVisibility(View.VISIBLE);
        }
        else {
            holder.betaButton.setVisibility(View.GONE);
        }
    }
	
	/**
	 * Binds a compact row: initiative, icon and highlight only, with no labels, edit widgets or
	 * menu, since type 3 holders look up none of those.
	 */
	@Override
	public void bindTypeThreeSelected(RecyclerHolder _holder, int position) {
		PartyViewHolder holder = (PartyViewHolder) _holder;
        String rowName = getString(cursor.getColumnIndex("title"), _holder, false);
        boolean isCurrentMember = getBoolean(cursor.getColumnIndex("isPgAttuale"), _holder, false);
        boolean isNpcRow = getBoolean(cursor.getColumnIndex("isNPC"), _holder,false);
        // Collect attributes
        updateSubtitle(holder);
        updateIcon(holder, rowName, isCurrentMember, isNpcRow);
        updateDividerBackground(isCurrentMember, holder);
	}
	
    /**
     * Binds the footer. All buttons are hidden first. Then partyEnabled, readOnly, showAddRow and
     * inEditMode are tested in that order, so readOnly wins over the connection-error state and
     * only the first matching state sets the buttons.
     */
    @Override
    public void bindFooterHeight(RecyclerHolder _holder) {
    	PartyViewHolder holder = (PartyViewHolder) _holder;
        // Configure button visibility
        setVisibleButtons(holder, false, false, false, false, false, false);
    	if(partyEnabled) {
            // Large party view
	        holder.footerFull.setVisibility(View.VISIBLE);
	        holder.footerMini.setVisibility(View.GONE);
			// Read-only: no buttons, and null is passed as the hint message.
			if(readOnly) {
                showInstructions(holder, null);
                setVisibleButtons(holder, false, false, false, false, false, false);
			}
			else if(!showAddRow) {
                showInstructions(holder, connectionError);
                setVisibleButtons(holder, false, false, false, false, true, false);
			}
            else if(inEditMode) {
                // Example: 1 row shows invite, add and beta with the invite hint; 3 rows also show
                // chat and drop the hint; 0 rows offer create and join after the party name.
                int itemCount = cursor.getCount();
                if(itemCount > 0) {
                    // Add rows
                    String instructions = itemCount == 1 ? inviteHint : null;
                    setVisibleButtons(holder, false, false, true, hasGroupOfPlayers(itemCount), false, true);
                    showInstructions(holder, instructions);
                    return;
                }
                else {
                    showInstructions(holder, partyName + " " + createHint);
                    setVisibleButtons(holder, false, true, false, false, false, false);
                }
            }
            else {
                // Not in edit mode: a sign-in prompt with the login button.
                showInstructions(holder, signInHint);
                setVisibleButtons(holder, true, false, false, false, false, false);
            }
        }
        else {
            // Minimal party view
            holder.footerFull.setVisibility(View.GONE);
            holder.footerMini.setVisibility(View.VISIBLE);
            holder.iconImage.setImageDrawable(ContextCompat.getDrawable(context, AppUtils.getAttrResourceId(context, R.attr.mio_attr_drawable_icon_add, R.drawable.ic_cancel_outline_black_48)));
            holder.initiativeText.setText(R.string.party_members_short);
        }
    }

    @Override
    public void bindCellSize(RecyclerHolder _holder) {
    	super.bindCellSize(_holder);
	}

    public boolean hasMembers() {
        return cursor.getCount() >= 1;
    }

    public boolean hasMultipleMembers() {
        return hasGroupOfPlayers(cursor.getCount());
    }

    /**
     * Shared by the entry animations of every view type in onCreateViewHolder.
     */
    public static int defaultRowHeight = 70;
    /**
     * Footer state read by bindFooterHeight; partyEnabled also gates the footer animation, and
     * readOnly also fixes the row menu. The constructor starts them enabled, editable, not editing
     * and with the add row shown. The readOnly constructor argument goes only to init, so this
     * field stays false until setReadOnly.
     */
    private boolean partyEnabled, readOnly, inEditMode, showAddRow;
    private String partyName;
    private String initiativeEditLabel;
    /**
     * Row subtitles: NPC text is chosen first, then the current or other member text.
     */
    private String otherMemberText;
    private String currentMemberText;
    private String npcSubtitle;
    /**
     * Footer hint texts resolved once in the constructor; connectionError goes with the retry
     * button.
     */
    private String signInHint;
    private String createHint;
    private String inviteHint;
    private String connectionError;

    /**
     * Static bridge that lets the row menu's callback, built inside PartyViewHolder, reach the
     * private hideMenu.
     */
    static void dismissMenu(PartyAdapter adapter, PartyViewHolder holder) {
        adapter.hideMenu(holder);
    }

    /**
     * Disables the row's menu and calls notifyChange. A holder never bound as a full row has no
     * menu, hence the null check.
     */
    private void hideMenu(PartyViewHolder holder) {
        // Hide menu
        if(holder.menu != null) {
            holder.menu.setEnabled(false);
            notifyChange();
        }
    }

    /**
     * The int argument is used as the view type: the holder stores it as viewType, and the entry
     * animation is chosen from that. Full rows enter from the bottom and compact rows from the
     * right. The footer animates only in its mini, party-disabled form.
     */
    @Override
    public RecyclerHolder onCreateViewHolder(ViewGroup parent, int position) {
		RecyclerHolder result = new PartyViewHolder(inflateLayout(parent, position), this, position);
		switch (result.viewType) {
			case 0:
				animateIn(PartyAdapter.defaultRowHeight, result.itemView, R.anim.enter_appear_from_bottom_half, 4);
				break;
			case 3:
				animateIn(PartyAdapter.defaultRowHeight, result.itemView, R.anim.enter_appear_from_right_half, 4);
				break;
			case 9:
				if(!partyEnabled) {
					animateIn(PartyAdapter.defaultRowHeight, result.itemView, R.anim.enter_appear_from_right_half, 4);
				}
				break;
		}
        return result;
    }

    /**
     * Receives action codes, not adapter positions: 10 from the save button's bindClick and 8 from
     * a full row's initiative menu button. Local handling runs after super and before forwarding,
     * and both codes still reach the listener when it is enabled.
     */
    @Override
    public void onItemBound(int position, View view, RecyclerHolder _holder) {
        // Post binding action
        super.onItemBound(position, view, _holder);
		switch (position) {
			case 10:
				saveInitiative((PartyViewHolder) _holder);
				break;
			case 8:
				// Update View state
				setEditState((PartyViewHolder) _holder, true);
				break;
		}
        if(isEnabled() && listener != null) {
            listener.onItemBound(position, view, _holder);
        }
    }
    
    /**
     * Setters only store flags; the footer shows them on its next bind.
     */
    public void setInEditMode(boolean inEditMode) {
		this.inEditMode = inEditMode;
	}

    /**
     * When the external listener is called, its answer replaces the result of super, which still
     * runs first.
     */
    @Override
    public boolean onItemLongClick(View view, RecyclerHolder _holder) {
        boolean result = super.onItemLongClick(view, _holder);
        if(isEnabled() && listener != null) {
            return listener.onItemLongClick(view, _holder);
        }
		return result;
    }

    public void setPartyEnabled(boolean partyEnabled) {
		this.partyEnabled = partyEnabled;
	}

    public void setListener(InventoryItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(View view, RecyclerHolder _holder) {
        super.onItemClick(view, _holder);
        if(isEnabled() && listener != null) {
            listener.onItemClick(view, _holder);
        }
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setShowAddRow(boolean showAddRow) {
        this.showAddRow = showAddRow;
    }
    
    /**
     * Binds a full row: initiative, icon, highlight, name and subtitle. It resets edit mode so a
     * recycled holder does not keep an open input, then rebuilds the action menu.
     */
    @Override
    public void bindDefaultSelected(RecyclerHolder _holder, int position) {
    	PartyViewHolder holder = (PartyViewHolder) _holder;
        String rowName = getString(cursor.getColumnIndex("title"), _holder, false);
        boolean isCurrentMember = getBoolean(cursor.getColumnIndex("isPgAttuale"), _holder, false);
        boolean isNpcRow = getBoolean(cursor.getColumnIndex("isNPC"), _holder,false);
        // Collect attributes
        updateSubtitle(holder);
        updateIcon(holder, rowName, isCurrentMember, isNpcRow);
        updateDividerBackground(isCurrentMember, holder);
        setEditState(holder, false);
        //update labels
        holder.initiativeText.setText(rowName);
        holder.subtitleText.setText(isNpcRow ? npcSubtitle : (isCurrentMember ? currentMemberText : otherMemberText));

        // Check menu status
        boolean newMenuState = holder.menu != null ? holder.menu.isEnabled() : true;
    	// Bind clicks
        PartyViewHolder.bindActions(holder, holder.rowLayout, holder.actionBar, this, _holder.itemView, holder, this, isCurrentMember, isNpcRow);
        // bindActions creates a new ButtonPanel, so the enabled state read from the previous panel
        // is copied onto it; on the first bind, when menu is null, that state is true.
        holder.menu.setEnabled(newMenuState);
        // Check if should show menu
        if(readOnly) {
	        // Fix menu to closed state
			holder.menu.setEnabled(true);
			// The panel is enabled only around triggerAlternate and ends disabled.
			holder.menu.triggerAlternate(true);
			holder.menu.setEnabled(false);
		}
        else {
	        // Here triggerAlternate runs with the copied state, then the menu is enabled.
	        holder.menu.triggerAlternate(true);
			holder.menu.setEnabled(true);
        }
    }

    /**
     * The layout map and flags are set before init, which receives the layouts, cursor, id column
     * and the readOnly argument; the texts are read from getContext() afterwards.
     */
    public PartyAdapter(Context context, boolean readOnly, String partyName, Cursor c, int ...keptIds) {
    	defaultValues.put("0", R.layout.party_item);
        defaultValues.put("3", R.layout.party_item_min);
        defaultValues.put("9", R.layout.party_item_footer);
        this.partyEnabled = true;
        this.readOnly = false;
        this.inEditMode = false;
        this.showAddRow = true;
        setKeptIds(keptIds);
        init(context, false, readOnly, c, defaultValues, idColumn);
        setTypeOneSelectable(true);
        setCellSize(getFixedSpacing(context));
        this.partyName = partyName;
        initiativeEditLabel = getContext().getString(R.string.party_initiative_edit);
        otherMemberText = getContext().getString(R.string.party_member_other);
        currentMemberText = getContext().getString(R.string.party_member_current);
        npcSubtitle = getContext().getString(R.string.party_npc_subtitle);
        signInHint = getContext().getString(R.string.party_signin_hint);
        createHint = getContext().getString(R.string.party_create_hint);
        inviteHint = getContext().getString(R.string.party_invite_hint);
        connectionError = getContext().getString(R.string.cloud_error_connection);
    }

    /**
     * Holds the views of one list item; which fields are set depends on the view type, and the
     * rest stay null.
     */
    public static class PartyViewHolder extends RecyclerHolder {
    	/*
        * Inflater view and cast for UI
        * */
		TextView iconText, initiativeText, zenHint, subtitleText, initiativeDesc, initiativeValue, initiativeDecimals;
		LoadingCircleImageView iconImage;
		View rowLayout;
        View footerFull, footerMini, loginButton, createButton, inviteButton, addButton, joinButton, retryButton, chatButton, betaButton;
    	View actionBar;
    	// Edit initiative
        EditText initiativeInput;
        View saveButton;
		/**
		 * Row action panel, rebuilt by setupMenu on each full-row bind.
		 */
		ButtonPanel menu;

        /*
         * Static helper that sets up the row action menu on the given holder
         * */
        static void bindActions(PartyViewHolder holder, View background, View actionBar, InventoryItemListener listener, View view, PartyViewHolder _holder, PartyAdapter adapter, boolean isCurrentMember, boolean isNpcValue) {
            // bindDefaultSelected passes the same holder as holder and _holder and the adapter as
            // listener, so menu choices come back to PartyAdapter.onItemBound.
            holder.setupMenu(background, actionBar, listener, view, _holder, adapter, isCurrentMember, isNpcValue);
        }

        /*
        * Declare logic for responding to click events
        * */
        private void setupMenu(View background, View actionBar, InventoryItemListener listener, View view, PartyViewHolder _holder, PartyAdapter adapter, boolean isCurrentMember, boolean isNpcValue) {
            // Set menu
            int action1 = 0, action2 = 0;
            int icon1 = 0;
            String title1 = null, title2 = null;
            // Button codes: NPC rows get 12 (delete) and 9 (edit); the current member gets 4
            // (leave) and 8; other members get 6 (kick) and 8. Code 8 makes onItemBound open the
            // initiative editor.
            if(isNpcValue) {
                action1 = 12;
                action2 = 9;
                icon1 = R.attr.mio_attr_drawable_icon_delete;
                title1 = getContext().getString(R.string.menu_delete);
                title2 = getContext().getString(R.string.edit);
            }
            else {
                if(isCurrentMember) {
                    icon1 = R.attr.mio_attr_drawable_icon_circles_leave;
                    action1 = 4;
                    action2 = 8;
                    title1 = getContext().getString(R.string.party_leave_btn);
                    title2 = getContext().getString(R.string.initiative);
                }
                else {
                    icon1 = R.attr.mio_attr_drawable_icon_circles_leave;
                    action1 = 6;
                    action2 = 8;
                    title1 = getContext().getString(R.string.party_kick_btn);
                    title2 = getContext().getString(R.string.initiative);
                }
            }
            // Copied into finals because the anonymous callback can only capture effectively final
            // locals.
            final int finalAction1 = action1, finalAction2 = action2;
            menu = new ButtonPanel(getContext(), background, actionBar, new ResultCallback() {
                @Override
                public void onResult(int action, Bundle result) {
                    // Panel action 8 dismisses the menu, while 1 and 2 forward the row's chosen
                    // codes; these panel numbers are separate from the forwarded codes.
                    switch(action) {
                        case 8:
                            PartyAdapter.dismissMenu(adapter, _holder);
                            break;
                        case 1:
                            listener.onItemBound(finalAction1, view, _holder);
                            break;
                        case 2:
                            listener.onItemBound(finalAction2, view, _holder);
                            break;
                    }
                }
            });
            menu.setButton1(icon1, title1, true, true);
            menu.setButton2(R.attr.mio_attr_drawable_icon_edit, title2, true, true);
        }
    	/**
         * The PartyViewHolder constructor takes a view and casts all children that will be used
         * in future instances
         *
         * @param view The root view of the holder
         */
        public PartyViewHolder(View view, InventoryItemListener listener, int viewType) {
            super(view, listener, viewType, true, true);
			// Type 0 looks up the full row with its edit widgets and registers code 10 on save.
			// Type 3 looks up only the icon, initiative labels and row layout. Type 9 looks up the
			// footer views and their click codes.
			switch(viewType) {
				case 0 :
		            iconImage = (LoadingCircleImageView) view.findViewById(R.id.pgIconImg);
		            iconText = (TextView) view.findViewById(R.id.pgIconTxt);
		            initiativeText = (TextView) view.findViewById(R.id.txt1);
		            subtitleText = (TextView) view.findViewById(R.id.txt2);
		            rowLayout = view.findViewById(R.id.lay_1);
		            actionBar = view.findViewById(R.id.lay_pulsantieraStd);
		            initiativeInput = (EditText) view.findViewById(R.id.et_initiative);
                    initiativeDesc = (TextView) view.findViewById(R.id.tv_initiative_desc);
                    initiativeValue = (TextView) view.findViewById(R.id.tv_initiative);
                    initiativeDecimals = (TextView) view.findViewById(R.id.tv_initiative_decimals);
                    saveButton = view.findViewById(R.id.btn_save);
                    RecyclerEngine.bindClick(saveButton, 10, this);
					break;
                case 3:
                    iconImage = (LoadingCircleImageView) view.findViewById(R.id.pgIconImg);
                    iconText = (TextView) view.findViewById(R.id.pgIconTxt);
                    initiativeValue = (TextView) view.findViewById(R.id.tv_initiative);
                    initiativeDecimals = (TextView) view.findViewById(R.id.tv_initiative_decimals);
                    rowLayout = view.findViewById(R.id.lay_1);
                    break;
                case 9 :
                    footerFull = view.findViewById(R.id.lay_party_footer_full);
                    footerMini = view.findViewById(R.id.lay_party_footer_mini);
                    iconImage = (LoadingCircleImageView) view.findViewById(R.id.pgIconImg);
                    initiativeText = (TextView) view.findViewById(R.id.tv_initiative);
                    loginButton = view.findViewById(R.id.btn_login_list);
                    createButton = view.findViewById(R.id.btn_create);
                    inviteButton = view.findViewById(R.id.btn_invite);
                    addButton = view.findViewById(R.id.btn_add);
                    joinButton = view.findViewById(R.id.btn_join);
                    retryButton = view.findViewById(R.id.btn_retry);
                    chatButton = view.findViewById(R.id.btn_chat);
                    // Footer click codes: login 1, invite 2, join 3, create 5, retry 7, add 11,
                    // chat 13, beta 999.
                    RecyclerEngine.bindClick(loginButton, 1, this);
                    RecyclerEngine.bindClick(createButton, 5, this);
                    RecyclerEngine.bindClick(inviteButton, 2, this);
                    RecyclerEngine.bindClick(addButton, 11, this);
                    RecyclerEngine.bindClick(joinButton, 3, this);
                    RecyclerEngine.bindClick(retryButton, 7, this);
                    RecyclerEngine.bindClick(chatButton, 13, this);
                    zenHint = (TextView) view.findViewById(R.id.partyZenHint);
                    betaButton = view.findViewById(R.id.btn_beta);
		            RecyclerEngine.bindClick(betaButton, 999, this);
                    break;
			}
        }
    }
}
