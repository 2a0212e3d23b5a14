/*
 * Sends a typed expression to the Wolfram|Alpha query API and shows the derivative it returns.
 * onCreateView inflates the layout, attaches a custom math keyboard to the input field and wires
 * the button, which rejects blank input with a dialog or else starts a fresh DerivativeTask. The
 * task clears the old result and shows a progress dialog, then fetches and parses JSON off the UI
 * thread, and finally fills the result view or shows a server error dialog. ExpressionTextWatcher
 * closes a '(' typed at the end of the text and drops the ')' that follows a deleted '('.
 * onDestroyView cancels any task still held and dismisses its dialog.
 */
package functions.math.org.mathi.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.inputmethodservice.KeyboardView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;

import functions.math.org.mathi.MainActivity;
import functions.math.org.mathi.R;
import functions.math.org.mathi.helpers.ApplicationUtils;
import functions.math.org.mathi.helpers.CustomKeyboard;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DerivativeFragment extends Fragment {

    /** Set by onCreateView; the task and dialogs read it. */
    Activity activity;
    KeyboardView keyboardView;

    MaterialEditText expression;
    TextView derivative;

    Button getDerivateButton;

    View rootView;

    CustomKeyboard mCustomKeyboard;
    TextInputLayout inputLayoutName;

    /**
     * Log tag used by every Log.d call in the task.
     */
    String Tag = "Derivative";

    /**
     * Holds the latest task started by the button, so onDestroyView can cancel it and dismiss its
     * progress dialog; a second click replaces the reference.
     */
    DerivativeTask derivativeTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        rootView = inflater.inflate(R.layout.home_fragment, container, false);


        activity = getActivity();

        keyboardView = rootView.findViewById(R.id.keyboardview);

        // The cast requires the fragment to be hosted by MainActivity.
        mCustomKeyboard = new CustomKeyboard((MainActivity) activity, keyboardView, R.xml.math_keyboard);

        // edittext0 is both the custom keyboard's target and the expression field the task reads.
        mCustomKeyboard.registerEditText(rootView, R.id.edittext0);



        expression = rootView.findViewById(R.id.edittext0);
        derivative = rootView.findViewById(R.id.edittext1);

        getDerivateButton = rootView.findViewById(R.id.getDerivateButton);

        getDerivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Input that is empty after trim, such as "   ", shows the dialog and sends no
                // request.
                if (expression.getText().toString().trim().isEmpty()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setMessage(activity.getString(R.string.function_required));
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.close),
                            new DialogInterface.OnClickListener() {
                                // No action is needed here, because pressing the button already
                                // closes the dialog.
                                public void onClick(final DialogInterface dialog, final int which) {
                                }
                            });
                    alertDialog.show();
                } else {

                    // A new task is built on each click because an AsyncTask instance can run only
                    // once; doInBackground ignores the empty string argument.
                    derivativeTask = new DerivativeTask();
                    derivativeTask.execute("");
                }
            }
        });
        expression.addTextChangedListener(new ExpressionTextWatcher());
        return rootView;
    }

    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }


    /** Called for edits not handled by the parenthesis logic; currently does nothing. */
    private void update() {
        String origExpression = expression.getText().toString();
        if (origExpression.trim().length() == 0) {
            // nothing to do
            return;
        }
    }

    /**
     * Snapshot of the text taken in beforeTextChanged, which onTextChanged uses to see which
     * characters a deletion removed.
     */
    private String previousText;

    public final class DerivativeTask extends AsyncTask<String, Void, Boolean> {
        /**
         * The dialog is built when the task is constructed, so activity must already be set by
         * onCreateView.
         */
        private final ProgressDialog dialog = new ProgressDialog(activity);
        private String filename;
        String res = null;
        /**
         * Result text, which stays null when no pod is titled Derivative.
         */
        String plaintext;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, clearing any previous result.
            derivative.setText("");
            this.dialog.setMessage(activity.getString(R.string.info_starting));
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(final String... args) {
            try {
                String method = "v2/query";

                Log.d(Tag, "expression " + expression.getText());

                String queryExpression = expression.getText().toString();

                Log.d(Tag, "expression " + queryExpression);

                // URL encoding turns, for example, x^2 into x%5E2.
                queryExpression = URLEncoder.encode(queryExpression, "utf-8");

                // The '+' after "derivative" is an encoded space, so the service receives the
                // input "derivative x^2" for x^2.
                String parameters = "?input=derivative+" + queryExpression + "&output=JSON&appid=YOUR_APP_ID";

                res = ApplicationUtils.sendGetRequest(
                        "https://api.wolframalpha.com", method,
                        parameters, null);


                Log.d(Tag, "derivative " + res);

                JSONObject response = new JSONObject(res);

                // The expected shape is queryresult.pods[], where each pod has a title and a
                // subpods array.
                JSONObject queryResult = (JSONObject) response.get("queryresult");

                Log.d(Tag, "queryResult " + queryResult);

                JSONArray pods = queryResult.getJSONArray("pods");

                Log.d(Tag, "pods " + pods);
                Log.d(Tag, "pods " + pods.length());

                for(int i=0;i< pods.length();i++){
                    JSONObject pod = (JSONObject) pods.get(i);
                    Log.d(Tag, "pod " + pod);
                    String title = (String) pod.get("title");
                    Log.d(Tag, "title " + title);

                    // Only pods titled exactly "Derivative" are used, and only their first subpod;
                    // if several match, the last one's plaintext wins.
                    if("Derivative".equals(title)){
                        JSONArray subpods = pod.getJSONArray("subpods");
                        if(subpods.length()>0){
                            JSONObject subpod = (JSONObject) subpods.get(0);
                            plaintext = (String) subpod.get("plaintext");

                            Log.d(Tag, "plaintext " + plaintext);
                            // Each replace hits every occurrence, so for example sqrt(x)/log(x)
                            // becomes √(x)/ln(x).
                            plaintext = plaintext.replace("sqrt","\u221A"); //√
                            plaintext = plaintext.replace("log","ln");  //ln
                            plaintext = plaintext.replace("pi","\u03C0");   //π
                            Log.d(Tag, "plaintext " + plaintext);
                        }
                    }

                }
            } catch (final IOException e) {
                e.printStackTrace();
                // Network and JSON parse failures both return false, which makes onPostExecute
                // show the server error dialog.
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Runs on the UI thread after doInBackground; the progress dialog is closed before
            // either outcome is shown.
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }

            AlertDialog alertDialog = null;

            if (result) {
                derivative.setText(plaintext);
            } else {
                alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle(activity.getString(R.string.server_error));
                alertDialog.setMessage(activity.getString(R.string.server_error_message));
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                            }
                        });
            }
            try {
                alertDialog.show();
            } catch (final Exception e) {
            }
        }
    }


    /** Automatic parentheses manipulation when entering text. */
    class ExpressionTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // Example: typing '(' after "sin" gives s="sin(" and start=3, which is the last index,
            // so ')' is added at index 4 and the cursor lands between the parentheses.
            if (before == 0 && count == 1 && s.charAt(start) == '(') {
                // insert complementary parenthesis
                if (start == s.length() - 1) {
                    final StringBuilder sb = new StringBuilder(expression.getText());
                    sb.insert(start + 1, ')');
                    expression.setText(sb);
                    expression.setSelection(start + 1);
                }
                // left parenthesis insertions elsewhere are left as they are
            } else if (count == 0 && before == 1 && start < previousText.length() && previousText.charAt(start) == '(' &&
                    start < previousText.length() - 1 && previousText.charAt(start + 1) == ')') {
                // remove just deleted left parenthesis and associated parenthesis
                final StringBuilder sb = new StringBuilder(expression.getText());
                sb.deleteCharAt(start);
                expression.setText(sb);
                expression.setSelection(start);
            } else {
                // deal with other changes
                update();
            }
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            // Always called before onTextChanged, so the deletion branch sees the text as it was
            // before the edit.
            previousText = s.toString();
        }

        @Override
        public void afterTextChanged(final Editable ss) {
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A request still running must not show or dismiss dialogs on this view's activity.
        if (derivativeTask != null) {
            derivativeTask.cancel(true);
            derivativeTask.dialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
