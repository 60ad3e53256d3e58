/*
 * Shows the first page of the introduction pager hosted by ApresentacaoActivity, inflating
 * fragment_apresentacao1 and wiring two buttons. Skip finishes the host activity, and advance
 * moves the activity's mViewPager to index 1. Both handlers check getActivity() for null, since a
 * click can arrive while the fragment is detached. The advance handler casts the host to
 * ApresentacaoActivity, so this fragment works only inside that activity.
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

public class Apresentacao1 extends Fragment {

    public static Apresentacao1 newInstance() {
        return new Apresentacao1();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_apresentacao1, container, false);

        Button bt = view.findViewById(R.id.apre1_bt_pular);
        bt.setOnClickListener(eaBtPular());
        bt = view.findViewById(R.id.apre1_bt_avancar);
        bt.setOnClickListener(eaBtAvancar());

        return view;
    }

    private View.OnClickListener eaBtPular() {
        return view -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        };
    }

    private View.OnClickListener eaBtAvancar() {
        return view -> {
            if (getActivity() != null) {
                ((ApresentacaoActivity) getActivity()).mViewPager.setCurrentItem(1);
            }
        };
    }
}
