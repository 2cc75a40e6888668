package com.lanteza.meter;

import android.content.Context;
import android.view.View;

/**
 * The email updates status cell: it shows the status text, and a tap asks for a mailbox sync while
 * email updates are active, or for the setup screen otherwise.
 */
final class ActionCell extends TableCell {

    abstract static class ActionListener {
        abstract void onSyncRequested(ActionCell cell);

        abstract void onSetupRequested(ActionCell cell);
    }

    private ActionListener actionListener;

    ActionCell(Context context) {
        super(context);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps that come before setActionListener, or after it is given null, do nothing.
                if (actionListener == null) {
                    return;
                }
                // Read at each tap, so the choice follows the email updates state at that moment,
                // not when the cell was made.
                if (EmailUpdates.isActive()) {
                    actionListener.onSyncRequested(ActionCell.this);
                } else {
                    actionListener.onSetupRequested(ActionCell.this);
                }
            }
        });
    }

    void setActionListener(ActionListener listener) {
        actionListener = listener;
    }
}
