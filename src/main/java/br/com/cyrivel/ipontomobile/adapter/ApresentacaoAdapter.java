/*
 * Supplies the pages of a fragment pager, mapping each position to one of four presentation
 * fragments. The number of pages is fixed when the adapter is built. A new fragment is created
 * each time the pager asks for a page. Positions 0, 1 and 2 each get their own fragment, and any
 * higher position gets the fourth one.
 */
package br.com.cyrivel.ipontomobile.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import br.com.cyrivel.ipontomobile.fragments.Apresentacao1;
import br.com.cyrivel.ipontomobile.fragments.Apresentacao2;
import br.com.cyrivel.ipontomobile.fragments.Apresentacao3;
import br.com.cyrivel.ipontomobile.fragments.Apresentacao4;

//==================================================================================================================================

public class ApresentacaoAdapter extends FragmentStatePagerAdapter{

    /**
     * Number of pages reported to the pager. It is set once in the constructor, and the pager only
     * asks getItem for positions below it.
     */
    private final int _qtd_telas;

//==================================================================================================================================

    public ApresentacaoAdapter(@NonNull FragmentManager fm, int behavior, int qtdTelas) {
        super(fm, behavior);
        this._qtd_telas = qtdTelas;

    }

//==================================================================================================================================

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Maps positions to fragments. Any position from 3 up falls to the last branch, so with
        // qtdTelas = 6 positions 3, 4 and 5 all show Apresentacao4, and with qtdTelas = 2 only the
        // first two fragments are ever built.
        if(position == 0){
            return Apresentacao1.newInstance();
        }else if(position == 1){
            return Apresentacao2.newInstance();
        }else if(position == 2){
            return Apresentacao3.newInstance();
        }else{
            return Apresentacao4.newInstance();
        }
    }

//==================================================================================================================================

    @Override
    public int getCount() {
        return _qtd_telas;
    }

//==================================================================================================================================

}
