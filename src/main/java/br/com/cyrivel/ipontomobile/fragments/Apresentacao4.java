/*
 * Inflates the last presentation page with two buttons. Back moves the host's pager to index 2,
 * and conclude finishes the host activity. Each listener acts only while the fragment is still
 * attached.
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

/**
 * Last pager page. Concluding finishes the host activity, closing the presentation.
 */
public class Apresentacao4 extends Fragment {

    public static Apresentacao4 newInstance() {
        return new Apresentacao4();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_apresentacao4, container, false);

        Button bt = view.findViewById(R.id.apre4_bt_voltar);
        bt.setOnClickListener(eaBtVoltar());
        bt = view.findViewById(R.id.apre4_bt_concluir);
        bt.setOnClickListener(eaBtConcluir());

        return view;
    }

    /**
     * Goes back to index 2. Indices must match the pager order.
     */
    private View.OnClickListener eaBtVoltar() {
        return view -> {
            // getActivity is null once the fragment is detached. The cast needs
            // ApresentacaoActivity as host, because mViewPager is held there.
            if (getActivity() != null) {
                ((ApresentacaoActivity) getActivity()).mViewPager.setCurrentItem(2);
            }
        };
    }

    private View.OnClickListener eaBtConcluir() {
        return view -> {
            if (getActivity() != null) {
                // Finishing the host closes the whole presentation, not just this page.
                getActivity().finish();
            }
        };
    }
}
