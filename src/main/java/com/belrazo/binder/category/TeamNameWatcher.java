package com.belrazo.binder.category;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the name row of the table in step with the editable name field, so getTeamName returns
 * what the user typed.
 */
class TeamNameWatcher implements TextWatcher {
    final BinderInfoTable table;

    TeamNameWatcher(BinderInfoTable table) {
        this.table = table;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        table.setTeamName(s.toString());
    }
}
