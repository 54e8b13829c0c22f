/*
 * Builds modal dialogs from app layouts: confirm, single and double text input, list selection, a
 * one-button tip and a waiting indicator. Each builder inflates its layout, fills the texts, wires
 * the buttons and shows the dialog at once. A button click first calls the matching listener
 * method and then dismisses, so the callback runs while the dialog is still on screen. The wait
 * dialog is the only state kept between calls: one static slot that wait fills and dismissWait
 * clears.
 */
package cn.com.quavilia.rsmultipleserverupload.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.quavilia.rsmultipleserverupload.R;

public class DialogUtil {

    /**
     * Not cancelable, so back or an outside touch cannot close it; only the two buttons do, each
     * reporting through confirmListener, which must be non-null.
     */
    public static void confirm(Context activityContext,
                               String tip, String yes, String no, final ConfirmListener confirmListener) {
        View dialog = LayoutInflater.from(activityContext).inflate(R.layout.dialog_type_comfirm, null);
        TextView textViewTip = (TextView) dialog.findViewById(R.id.dialogConfirmDialogTip);
        Button yesButton = (Button) dialog.findViewById(R.id.dialogConfirmDialogYes);
        Button noButton = (Button) dialog.findViewById(R.id.dialogConfirmDialogNo);

        // Built with create rather than show so the button listeners below can capture alertDialog
        // and dismiss it.
        final AlertDialog alertDialog = new AlertDialog.Builder(activityContext)
                .setView(dialog)
                .setCancelable(false)
                .create();
        noButton.setText(no);
        noButton.setOnClickListener(v -> {
            confirmListener.onCancel();
            alertDialog.dismiss();
        });

        yesButton.setText(yes);
        yesButton.setOnClickListener(v -> {
            confirmListener.onConfirm();
            alertDialog.dismiss();
        });

        textViewTip.setText(tip);

        alertDialog.show();
    }

    /**
     * inputType is passed straight to the EditText, for example a number or password type. The
     * confirm callback gets the text as typed, possibly empty, with no checking here.
     */
    public static void input(Context activityContext, int inputType,
                             String tip, String unit, String confirm, String cancel, final InputListener listener) {
        View dialog = LayoutInflater.from(activityContext).inflate(R.layout.dialog_type_input, null);


        TextView textViewTip = (TextView) dialog.findViewById(R.id.textViewDialogInputTittle);
        final EditText editTextContent = (EditText) dialog.findViewById(R.id.editTextDialogInputContent);
        TextView textViewUnit = (TextView) dialog.findViewById(R.id.textViewDialogInputUnit);
        Button buttonConfirm = (Button) dialog.findViewById(R.id.buttonDialogInputConfirm);
        Button buttonCancel = (Button) dialog.findViewById(R.id.buttonDialogInputCancel);

        final AlertDialog alertDialog = new AlertDialog.Builder(activityContext)
                .setView(dialog)
                .setCancelable(false)
                .create();


        textViewTip.setText(tip);

        editTextContent.setInputType(inputType);

        // A null or empty unit hides its label with GONE, removing it from the layout instead of
        // leaving a blank.
        if (unit == null || unit.isEmpty()) {
            textViewUnit.setVisibility(View.GONE);
        } else {
            textViewUnit.setText(unit);
        }

        buttonConfirm.setText(confirm);
        buttonConfirm.setOnClickListener(v -> {
            // The text is read at click time, not when the dialog is built.
            listener.onConfirm(editTextContent.getText().toString());
            alertDialog.dismiss();
        });

        buttonCancel.setText(cancel);
        buttonCancel.setOnClickListener(v -> {
            listener.onCancel();
            alertDialog.dismiss();
        });


        alertDialog.show();
    }

    /**
     * Unlike the other builders, this dialog is cancelable. Closing it by back or an outside touch
     * makes no listener call, and a tapped row reports its index in content.
     */
    public static void select(Context activityContext,
                              String[] content, final SelectListener listener) {
        View dialog = LayoutInflater.from(activityContext)
                .inflate(R.layout.dialog_type_select, null);


        final AlertDialog alertDialog = new AlertDialog.Builder(activityContext)
                .setView(dialog)
                .setCancelable(true)
                .create();

        // simple_list_item_1 is the platform's one-line text row; each string in content becomes
        // one row, in array order.
        ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<>
                (activityContext, android.R.layout.simple_list_item_1, content);

        ListView listView = (ListView) dialog.findViewById(R.id.listViewDialogTypeSelectSimply);
        listView.setAdapter(stringArrayAdapter);
        listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            listener.onSelect(position);
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        });


        alertDialog.show();
    }


    /**
     * Shows a message with a single button that only closes it; nothing is reported back.
     */
    public static void tip(Context activityContext, String tip) {

        View dialog = LayoutInflater.from(activityContext).inflate(R.layout.dialog_type_tip, null);

        TextView textViewTip = (TextView) dialog.findViewById(R.id.dialogTipDialogTip);
        Button btnYes = (Button) dialog.findViewById(R.id.dialogTipDialogYes);

        final AlertDialog alertDialog = new AlertDialog.Builder(activityContext)
                .setView(dialog)
                .setCancelable(false)
                .create();
        textViewTip.setText(tip);

        btnYes.setOnClickListener(v -> {
            alertDialog.dismiss();
        });

        alertDialog.show();

    }

    /**
     * Same as the one-argument tip but with a title; a null title leaves whatever text the layout
     * defines.
     */
    public static void tip(Context activityContext, String tittle, String tip) {

        View dialog = LayoutInflater.from(activityContext).inflate(R.layout.dialog_type_tip_tittle, null);

        TextView tittleTip = (TextView) dialog.findViewById(R.id.dialogTipDialogTipTittle);
        TextView textViewTip = (TextView) dialog.findViewById(R.id.dialogTipDialogTipContent);
        Button btnYes = (Button) dialog.findViewById(R.id.dialogTipTittleDialogYes);

        final AlertDialog alertDialog = new AlertDialog.Builder(activityContext)
                .setView(dialog)
                .setCancelable(false)
                .create();
        if (tittle != null) {
            tittleTip.setText(tittle);
        }
        textViewTip.setText(tip);

        btnYes.setOnClickListener(v -> {
            alertDialog.dismiss();
        });

        alertDialog.show();

    }

    /**
     * Two inputs share one inputType, and both fields start empty. Units are set as given, so a
     * null or empty unit shows as a blank label instead of being hidden as in input.
     */
    public static void inputDouble(Context activityContext, int inputType,
                                   String tip1, String tip2, String unit1, String unit2, String confirm, String cancel,
                                   final InputDoubleListener listener) {
        View dialog = LayoutInflater.from(activityContext).inflate(R.layout.dialog_type_input_double, null);


        TextView textViewTip1 = (TextView) dialog.findViewById(R.id.textViewDialogInputDoubleTittle1);
        TextView textViewTip2 = (TextView) dialog.findViewById(R.id.textViewDialogInputDoubleTittle2);
        final EditText editTextContent1 = (EditText) dialog.findViewById(R.id.editTextDialogInputDoubleI1);
        final EditText editTextContent2 = (EditText) dialog.findViewById(R.id.editTextDialogInputDoubleI2);
        TextView textViewUnit1 = (TextView) dialog.findViewById(R.id.textViewDialogInputDoubleUnit1);
        TextView textViewUnit2 = (TextView) dialog.findViewById(R.id.textViewDialogInputDoubleUnit2);
        Button buttonConfirm = (Button) dialog.findViewById(R.id.buttonDialogInputDoubleConfirm);
        Button buttonCancel = (Button) dialog.findViewById(R.id.buttonDialogInputDoubleCancel);

        final AlertDialog alertDialog = new AlertDialog.Builder(activityContext)
                .setView(dialog)
                .setCancelable(false)
                .create();


        textViewTip1.setText(tip1);
        textViewTip2.setText(tip2);

        editTextContent1.setInputType(inputType);

        editTextContent2.setInputType(inputType);

        textViewUnit1.setText(unit1);
        textViewUnit2.setText(unit2);

        buttonConfirm.setText(confirm);
        buttonConfirm.setOnClickListener(v -> {
            // Both fields are read at click time and passed in field order, first then second.
            listener.onConfirm(editTextContent1.getText().toString(), editTextContent2.getText().toString());
            alertDialog.dismiss();
        });

        buttonCancel.setText(cancel);
        buttonCancel.setOnClickListener(v -> {
            listener.onCancel();
            alertDialog.dismiss();
        });


        alertDialog.show();
    }


    /**
     * Same dialog as the other inputDouble, but each field is prefilled with text1 and text2, so
     * the confirm callback returns the edited or untouched values.
     */
    public static void inputDouble(Context activityContext, int inputType,
                                   String tip1, String text1, String tip2, String text2,
                                   String unit1, String unit2, String confirm, String cancel,
                                   final InputDoubleListener listener) {
        View dialog = LayoutInflater.from(activityContext).inflate(R.layout.dialog_type_input_double, null);


        TextView textViewTip1 = (TextView) dialog.findViewById(R.id.textViewDialogInputDoubleTittle1);
        TextView textViewTip2 = (TextView) dialog.findViewById(R.id.textViewDialogInputDoubleTittle2);
        final EditText editTextContent1 = (EditText) dialog.findViewById(R.id.editTextDialogInputDoubleI1);
        final EditText editTextContent2 = (EditText) dialog.findViewById(R.id.editTextDialogInputDoubleI2);
        TextView textViewUnit1 = (TextView) dialog.findViewById(R.id.textViewDialogInputDoubleUnit1);
        TextView textViewUnit2 = (TextView) dialog.findViewById(R.id.textViewDialogInputDoubleUnit2);
        Button buttonConfirm = (Button) dialog.findViewById(R.id.buttonDialogInputDoubleConfirm);
        Button buttonCancel = (Button) dialog.findViewById(R.id.buttonDialogInputDoubleCancel);

        final AlertDialog alertDialog = new AlertDialog.Builder(activityContext)
                .setView(dialog)
                .setCancelable(false)
                .create();


        textViewTip1.setText(tip1);
        textViewTip2.setText(tip2);

        editTextContent1.setInputType(inputType);
        editTextContent1.setText(text1);

        editTextContent2.setInputType(inputType);
        editTextContent2.setText(text2);

        textViewUnit1.setText(unit1);
        textViewUnit2.setText(unit2);

        buttonConfirm.setText(confirm);
        buttonConfirm.setOnClickListener(v -> {
            listener.onConfirm(editTextContent1.getText().toString(), editTextContent2.getText().toString());
            alertDialog.dismiss();
        });

        buttonCancel.setText(cancel);
        buttonCancel.setOnClickListener(v -> {
            listener.onCancel();
            alertDialog.dismiss();
        });


        alertDialog.show();
    }

    /**
     * Holds the wait dialog currently tracked, or null; only one is tracked at a time.
     */
    private static AlertDialog waitDialog = null;

    /**
     * Any earlier wait dialog is closed first, so repeated calls never leave an older one on
     * screen without a reference to close it.
     */
    public static void wait(Context activityContext) {
        dismissWait();

        // Inflated fresh each time; the tip view keeps the text its layout defines.
        View dialog = LayoutInflater.from(activityContext).inflate(R.layout.dialog_type_wait, null);
        waitDialog = new AlertDialog.Builder(activityContext)
                .setView(dialog)
                .setCancelable(false)
                .create();

        waitDialog.show();
    }

    /**
     * Like wait with no tip, but sets the text of the layout's tip view.
     */
    public static void wait(Context activityContext, String tip) {
        dismissWait();

        View dialog = LayoutInflater.from(activityContext).inflate(R.layout.dialog_type_wait, null);
        TextView textViewTip = (TextView) dialog.findViewById(R.id.textViewDialogTypeWaitTip);
        textViewTip.setText(tip);
        waitDialog = new AlertDialog.Builder(activityContext)
                .setView(dialog)
                .setCancelable(false)
                .create();

        waitDialog.show();
    }

    /**
     * Can be called when no wait dialog exists or when it is already closed.
     */
    public static void dismissWait() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        // Cleared even when the dialog was already closed elsewhere, so the next wait starts from
        // an empty slot.
        waitDialog = null;
    }


    /**
     * Callbacks for confirm: onConfirm for the yes button, onCancel for the no button.
     */
    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Used by input; onConfirm receives the field text as a string.
     */
    public interface InputListener {
        void onConfirm(String content);

        void onCancel();
    }

    /**
     * Used by both inputDouble builders; onConfirm receives the first and second field texts in
     * that order.
     */
    public interface InputDoubleListener {
        void onConfirm(String content1, String content2);

        void onCancel();
    }

    /**
     * Used by select, whose code calls only onSelect, with the zero-based row position.
     */
    public interface SelectListener {
        void onSelect(int position);

        void onCancel();
    }
}
