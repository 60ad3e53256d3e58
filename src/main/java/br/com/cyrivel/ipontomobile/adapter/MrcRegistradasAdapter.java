/*
 * Backs a two-tab pager. Position 0 shows the records list fragment and position 1 shows the
 * time-sheet fragment, each built with its own position as argument. getPageTitle gives the tab
 * labels for the same two positions, and getCount fixes the total at two.
 */
package br.com.cyrivel.ipontomobile.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import br.com.cyrivel.ipontomobile.fragments.MrcReg_ApontamentosFragment;
import br.com.cyrivel.ipontomobile.fragments.MrcReg_MeuPontoFragment;

/**
 * getItem, getCount and getPageTitle must agree on the same two positions. Adding a tab means
 * changing all three.
 */
public class MrcRegistradasAdapter extends FragmentStatePagerAdapter{

//==================================================================================================================================

    public MrcRegistradasAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

//==================================================================================================================================

    @NonNull
    @Override
    public Fragment getItem(int position) {

        // Only position 0 is tested, so position 1, or any other value, builds
        // MrcReg_MeuPontoFragment.
        if(position == 0){
            return MrcReg_ApontamentosFragment.newInstance(position);
        }else{
            return MrcReg_MeuPontoFragment.newInstance(position);
        }

    }

//==================================================================================================================================

    @Override
    public int getCount() {
        // The pager never requests a position of 2 or more, so the else branch in getItem and the
        // default case below only receive 1 or out-of-range values.
        return 2;
    }

//==================================================================================================================================

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // The labels follow the getItem order. Any position other than 0 or 1 gets null, which
        // leaves the tab without a title.
        switch (position){
            case 0: return "Demonstrativos";
            case 1: return "Tabela";
            default: return null;
        }
    }

//==================================================================================================================================


}
