/*
 * Title-less dialog showing the fixed creating_account_dialog layout, with no controls wired here.
 */
package com.brirolio.cardiosurprise.dialogs;

import android.app.Dialog;
import android.content.Context;

import com.brirolio.cardiosurprise.R;

public class CreatingAccountDialog extends Dialog {

    public CreatingAccountDialog(Context context) {
        super(context, R.style.NoTitleDialog);
        setContentView(R.layout.creating_account_dialog);
    }
}
