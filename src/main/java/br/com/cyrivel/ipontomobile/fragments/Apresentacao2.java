/*
 * Shows the middle introduction page inside ApresentacaoActivity, inflating
 * fragment_apresentacao2. Back moves the activity's mViewPager to index 0 and advance moves it to
 * index 2, so this page sits at index 1. Each handler does nothing when the fragment has no
 * activity, and otherwise casts the host to ApresentacaoActivity to reach its public mViewPager
 * field.
 */
package br.com.cyrivel.ipontomobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import br.com.cyrivel.ipontomobile.R;
import br.com.cyrivel.ipontomobile.activities.ApresentacaoActivity;

public class Apresentacao2 extends Fragment {

    public static Apresentacao2 newInstance() {
        return new Apresentacao2();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_apresentacao2, container, false);

        Button bt = view.findViewById(R.id.apre2_bt_voltar);
        bt.setOnClickListener(eaBtVoltar());
        bt = view.findViewById(R.id.apre2_bt_avancar);
        bt.setOnClickListener(eaBtAvancar());

        return view;
    }

    /**
     * Page indices are fixed in code, so reordering the pager's pages means changing these numbers
     * in every introduction fragment.
     */
    private View.OnClickListener eaBtVoltar() {
        return view -> {
            if (getActivity() != null) {
                ((ApresentacaoActivity) getActivity()).mViewPager.setCurrentItem(0);
            }
        };
    }

    private View.OnClickListener eaBtAvancar() {
        return view -> {
            if (getActivity() != null) {
                ((ApresentacaoActivity) getActivity()).mViewPager.setCurrentItem(2);
            }
        };
    }

}
