package com.quatefen.open;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.base.BaseFragment2;
import app.theme.FontInfo;
import agreement.ContentViewBinder;
import api.model.Font;
import app.filedownload.FileUtil;
import app.util.BuildConfigReader;
import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.widget.JTextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FontIntroFragment extends BaseFragment2 {
    private final static String TAG = FontIntroFragment.class.getSimpleName();
    private JTextView contentView;

    private String textPath = null;
    private Boolean isJson;

    public static FontIntroFragment newInstance(String title, String textPath) {
        return newInstanceWithFormat(title, textPath, false);
    }

    public static FontIntroFragment newInstanceWithFormat(String title, String textPath, boolean isJson) {
        // With no path it returns null instead of a fragment, so callers must check the result.
        if (TextUtils.isEmpty(textPath)) return null;

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("arg_txt_path", textPath);
        args.putBoolean("arg_is_json", isJson);
        FontIntroFragment fragment = new FontIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Saves path and flag so that recreation reads them from saved state instead of the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(!TextUtils.isEmpty(textPath)) {
            outState.putString("arg_txt_path", textPath);
        }
        if(isJson != null) {
            outState.putBoolean("arg_is_json", isJson);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has set contentView, which loadText() writes into.
        loadText();
        JTextView title = (JTextView) view.findViewById(R.id.header_title);
        Typeface typeface = FontInfo.getDefaultTypeface();
        if (typeface != null) {
            contentView.setTypeface(typeface);
            title.setTypeface(typeface);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_font_indroduction, container, false);
        contentView = (JTextView) view.findViewById(R.id.content);
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        Bundle args = getArguments();

        // Saved state takes priority over the arguments. A missing key leaves the field null, and
        // a null isJson is treated as asset mode.
        if(savedInstanceState != null) {
            textPath = !savedInstanceState.containsKey("arg_txt_path") ? null : savedInstanceState.getString("arg_txt_path");
            isJson = savedInstanceState.containsKey("arg_is_json") ? Boolean.valueOf(savedInstanceState.getBoolean("arg_is_json")) : null;
        } else if(args != null) {
            textPath = !args.containsKey("arg_txt_path") ? null : args.getString("arg_txt_path");
            isJson = args.containsKey("arg_is_json") ? Boolean.valueOf(args.getBoolean("arg_is_json")) : null;
        }

        // Ends the host activity when no path is known, but the view is still returned and loading
        // goes ahead.
        if (TextUtils.isEmpty(textPath))getActivity().finish();

        ContentViewBinder.scaleView(view);
        return view;
    }

    private void loadText() {
        String text = null;
        // Only an explicit TRUE selects JSON mode.
        if(Boolean.TRUE.equals(isJson)) {//read the copyright from a local JSON file
            File local = new File(textPath);
            final Font object;
            if (local.exists()) {
                // If the local file does not exist, text stays null and the view is left empty.
                object = FileUtil.readObject(local, Font.class);
                text = object.copyright;
            }
        } else {//read the text from assets
            // Any read failure is swallowed here, and the view gets null text.
            try {
                text = readAssetText(getActivity(), textPath, "SJIS");
            } catch (Exception e) {
                text = null;
            }
        }
        contentView.setText(text);
    }

    /**
     * Every line, including the last, gets a trailing newline. Errors are logged in debug builds
     * and rethrown to the caller.
     */
    private String readAssetText(Context context, String path, String encoding) throws IOException {
        StringBuilder sb = new StringBuilder();
        InputStream stream = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            stream = context.getAssets().open(path);
            isr = new InputStreamReader(stream, encoding);
            br = new BufferedReader(isr);

            String c;
            while((c = br.readLine()) != null){
                sb.append(c + "\n");
            }
            return sb.toString();
        } catch(Exception e){
            if(BuildConfigReader.debug) Log.d(TAG, "Failed to read " + path);
            throw e;
        } finally {
            // Closes in reverse order of opening and ignores failures on close, so an earlier read
            // exception is not replaced.
            if(br != null){
                try { br.close(); } catch (IOException e) { /* ignore */ }
            }

            if(isr != null){
                try { isr.close(); } catch (IOException e) { /* ignore */ }
            }

            if(stream != null){
                try { stream.close(); } catch (IOException e) { /* ignore */ }
            }
        }
    }
}
