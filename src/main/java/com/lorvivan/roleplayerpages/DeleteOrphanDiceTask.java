package com.lorvivan.roleplayerpages;

import android.content.Context;
import android.os.AsyncTask;

//Cancella i dadi orfani se il flag DeleteDadiOrfani del database è impostato
public class DeleteOrphanDiceTask extends AsyncTask
{
    Context context;

    public DeleteOrphanDiceTask(Context context)
    {
        this.context=context;
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        CharacterDatabase dbAdapter=CharacterDatabase.getInstance(context);

        //Cancella dadi orfani solo se il flag vale true
        String valoreDadiOrfani=dbAdapter.lookupValue("DeleteDadiOrfani");
        // The flag is matched to "true" ignoring case; a missing or different value leaves dice
        // untouched.
        if(valoreDadiOrfani!=null && valoreDadiOrfani.equalsIgnoreCase("true"))
        {
            dbAdapter.deleteOrphanDadi();
        }
        // The task produces no result.
        return null;
    }
}
