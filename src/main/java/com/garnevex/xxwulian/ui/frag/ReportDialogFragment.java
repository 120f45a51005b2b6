/*
 * Builds a dialog with a text box for a fault description and, on submit, posts it with the car's
 * serial number to the fault-report endpoint, then shows the server's reply as a toast. The serial
 * number is stored in the fragment arguments by newInstance, so it survives recreation of the
 * fragment. onCreateDialog reads it back and passes it, with the trimmed text, to submitReport.
 */
package com.garnevex.xxwulian.ui.frag;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.ApiService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the driver report a problem with the car being driven, sent as a fault report for its
 * serial number.
 */
public class ReportDialogFragment extends DialogFragment {
    private static final String ARG_SERIAL_NUMBER = "serial_number";

    /**
     * Use this factory rather than the constructor, because onCreateDialog calls
     * requireArguments(), which throws when no arguments were set.
     */
    public static ReportDialogFragment newInstance(String serialNumber) {
        ReportDialogFragment fragment = new ReportDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SERIAL_NUMBER, serialNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String serialNumber = requireArguments().getString(ARG_SERIAL_NUMBER);
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_report, null);
        EditText reportContent = view.findViewById(R.id.report_content);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.report_title)
                .setView(view)
                .setPositiveButton(R.string.report_submit, (dialog, which) ->
                        submitReport(serialNumber, reportContent.getText().toString().trim()))
                .setNegativeButton(R.string.report_cancel, null)
                .create();
    }

    private void submitReport(String serialNumber, String reason) {
        // 对话框关闭后仍要显示结果，所以用应用的 Context
        Context context = requireContext().getApplicationContext();
        // The text is trimmed before this check, so input of only spaces counts as empty and no
        // request is sent.
        if (reason.isEmpty()) {
            Toast.makeText(context, R.string.report_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        params.put("fault_reason", reason);
        new ApiService(context).postRequest("user/FaultReport/SubmitFaultReport.php", params, response -> {
            try {
                // A reply that is not JSON, or that has no "msg" field, goes to the catch and
                // shows the parse-failure toast instead.
                JSONObject jsonObject = new JSONObject(response);
                Toast.makeText(context, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                Toast.makeText(context, "解析响应失败", Toast.LENGTH_SHORT).show();
            }
        }, error -> Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show());
    }
}
