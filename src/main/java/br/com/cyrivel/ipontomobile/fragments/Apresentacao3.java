/*
 * Shows the third introduction page inside ApresentacaoActivity. The string resource aps3_text is
 * parsed with Html.fromHtml, so its markup renders as styled text in textView21 rather than
 * appearing literally. Back moves the activity's mViewPager to index 1 and advance moves it to
 * index 3, so this page sits at index 2. Each handler is skipped when getActivity() is null and
 * otherwise casts the host to ApresentacaoActivity.
 */
package br.com.cyrivel.ipontomobile.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.cyrivel.ipontomobile.R;
import br.com.cyrivel.ipontomobile.activities.ApresentacaoActivity;

public class Apresentacao3 extends Fragment {

    public static Apresentacao3 newInstance() {
        return new Apresentacao3();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_apresentacao3, container, false);

        TextView tv = view.findViewById(R.id.textView21);
        tv.setText(Html.fromHtml(getResources().getString(R.string.aps3_text)));

        Button bt = view.findViewById(R.id.apre3_bt_voltar);
        bt.setOnClickListener(eaBtVoltar());
        bt = view.findViewById(R.id.apre3_bt_avancar);
        bt.setOnClickListener(eaBtAvancar());

        return view;
    }

    private View.OnClickListener eaBtVoltar() {
        return view -> {
            if (getActivity() != null) {
                ((ApresentacaoActivity)getActivity()).mViewPager.setCurrentItem(1);
            }
        };
    }

    private View.OnClickListener eaBtAvancar() {
        return view -> {
            if (getActivity() != null) {
                ((ApresentacaoActivity)getActivity()).mViewPager.setCurrentItem(3);
            }
        };
    }
}
