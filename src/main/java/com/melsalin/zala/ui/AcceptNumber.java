/*
 * Phone-number entry fragment that reports user actions to its host activity as strings. When the
 * view is created it decodes a country list from a Base64 string resource into Country objects.
 * Once the activity exists it binds the views and shows the dial code and name of the country
 * matching the saved COUNTRY_CODE preference. It then focuses the number field with the soft
 * keyboard open. Next sends "step1" only when the number is not blank, while tapping the country
 * name, change link or dial code sends "countrySelector". Attaching fails unless the host
 * implements OnFragmentInteractionListener.
 */
package com.melsalin.zala.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.models.Country;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A {@link Fragment} subclass.
 * Use the {@link AcceptNumber#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AcceptNumber extends Fragment {
    private static final String pref_name = "USER_PREFERENCES";
    /**
     * Sent to the host when the user moves on from this screen, and also returned by getStep so
     * callers need not repeat the literal.
     */
    private static final String step = "step1";
    private static final String TAG = "AcceptNumber";
    /**
     * Opened in onActivityCreated from pref_name, where only COUNTRY_CODE is read.
     */
    SharedPreferences sharedPreferences;
    private TextView next, countryCode, countrySelector, changeCountry;
    private EditText phoneNumber;
    private ScrollView scroll;

    private List<Country> selectedCountriesList;
    /**
     * Assigned a new list before parsing starts, so after a failed parse it stays non-null with
     * the entries read so far and is never parsed again.
     */
    private ArrayList<Country> allCountriesList;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Host activity, set in onAttach and cleared in onDetach; the country click handlers call it
     * without a null check, so they rely on the fragment being attached.
     */
    private OnFragmentInteractionListener mListener;

    public AcceptNumber() {
        // Required empty public constructor
    }

    /**
     * The two strings travel as fragment arguments, so they are restored when the system recreates
     * the fragment.
     */
    public static AcceptNumber newInstance(String param1, String param2) {
        AcceptNumber fragment = new AcceptNumber();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Parses the countries before the view exists, so onActivityCreated, which runs later, can
        // iterate allCountriesList; the returned list is ignored here.
        getAllCountries();
        return inflater.inflate(R.layout.fragment_accept_number, container, false);
    }

    /**
     * Returns the list only on the call that actually parses it; later calls and a failed parse
     * both return null.
     */
    private List<Country> getAllCountries() {
        if (allCountriesList == null) {
            try {
                allCountriesList = new ArrayList<Country>();
                // Each array element needs string fields name, dial_code and code; a missing field
                // throws, which ends the parse and keeps the entries added before it.
                String jsonString = readEncodedJsonString(getActivity());
                JSONArray jArray = new JSONArray(jsonString);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObject = jArray.getJSONObject(i);
                    String countryName = jObject.getString("name");
                    String dialCode = jObject.getString("dial_code");
                    String code = jObject.getString("code");
                    Country country = new Country();
                    country.setCode(code);
                    country.setName(countryName);
                    country.setDialCode(dialCode);
                    allCountriesList.add(country);
                }
                selectedCountriesList = new ArrayList<>();
                selectedCountriesList.addAll(allCountriesList);
                return allCountriesList;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "UYTRUWYETRUWYETRUWYETRUWYERTWUEYRTWUEYRTWUYERT");
                return null;
            }
        }
        return null;
    }

    /**
     * The resource stores the JSON as Base64, and the decoded bytes are read back as UTF-8 text.
     */
    private static String readEncodedJsonString(Context context) throws IOException {
        byte[] data = Base64.decode(context.getResources()
                .getString(R.string.countries_code), Base64.DEFAULT);
        return new String(data, "UTF-8");
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View container = getView();

        next = (Button) container.findViewById(R.id.authenticateNumber);
        countryCode = (TextView) container.findViewById(R.id.countryCode);
        countrySelector = (TextView) container.findViewById(R.id.countrySelector);
        changeCountry = (TextView) container.findViewById(R.id.changeCountry);
        phoneNumber = (EditText) container.findViewById(R.id.phoneNumber);
        scroll = (ScrollView) container.findViewById(R.id.scroll_view);

        // Locale-based name, kept only when no country in the list matches the saved code.
        String countryName = Locale.getDefault().getDisplayCountry();
        sharedPreferences = getContext().getSharedPreferences(pref_name, Context.MODE_PRIVATE);
        // With no saved code, "US" is looked up, and "+1" stays the dial code if nothing matches.
        String country_code = sharedPreferences.getString("COUNTRY_CODE", "US");
        String countrycode = "+1";
        for (Country country : allCountriesList) {
            // Matching is by substring and the loop does not stop at a hit, so when several codes
            // contain the saved value, the last one in list order sets the dial code and name.
            if (country.getCode().contains(country_code)) {
                countrycode = country.getDialCode();
                countryName = country.getName();
            }
        }
        countrySelector.setText(countryName);
        countryCode.setText(countrycode);
        // Posting the work defers it to a later turn of the main thread, after onActivityCreated
        // returns. Any exception, such as getContext returning null once the fragment is detached,
        // is printed and ignored.
        phoneNumber.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    phoneNumber.requestFocus();
                    phoneNumber.setText("");
                    ((InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE)).showSoftInput(phoneNumber, 0);
                    scroll.scrollTo(0, scroll.getBottom());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1);

        // Dialog handler in which the positive button sends step to the host and the negative
        // button dismisses the dialog and refocuses the number field; other buttons do nothing.
        DialogInterface.OnClickListener dialogClickListener1 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        mListener.onFragmentInteraction(step);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        dialog.dismiss();
                        phoneNumber.requestFocus();
                        break;
                }
            }
        };

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent if the host has detached or the number is blank; validate shows
                // the error message itself.
                if (mListener != null) {
                    if (validate()) {
                        mListener.onFragmentInteraction(step);
                    }
                }
            }
        });
        // All three country views send the same "countrySelector" string, so the host opens one
        // selector regardless of which was tapped.
        countrySelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onFragmentInteraction("countrySelector");
            }
        });
        changeCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onFragmentInteraction("countrySelector");
            }
        });
        countryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onFragmentInteraction("countrySelector");
            }
        });
    }

    private boolean validate() {
        String PhoneNumber = String.valueOf(phoneNumber.getText()).trim();
        // matches("") is true only for an empty string, so after trimming this rejects blank or
        // whitespace-only input; any other text, including non-digits, passes.
        if (PhoneNumber.matches("")) {
            CommonHelper.showError(getContext(), "Please enter your phone number");
            return false;
        }
        return true;
    }

    /**
     * Sends step to the host without running validate.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(step);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here makes a host without the interface fail as soon as the fragment attaches,
        // not at the first click.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public static String getStep() {
        return step;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * This fragment passes either its step value or "countrySelector".
         */
        void onFragmentInteraction(String step);
    }
}
