package br.com.cyrivel.ipontomobile.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import br.com.cyrivel.ipontomobile.R;
import br.com.cyrivel.ipontomobile.adapter.MrcRegistradasAdapter;

import com.google.android.material.tabs.TabLayout;

public class MrcRegistradasActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mrc_registradas);

        try{
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            ///// Configurando os pages da tela
            MrcRegistradasAdapter mSectionsPagerAdapter = new MrcRegistradasAdapter(getSupportFragmentManager());

            ViewPager mViewPager = findViewById(R.id.container);
            // Keeps one page on each side of the current one in memory.
            mViewPager.setOffscreenPageLimit(1);
            mViewPager.setAdapter(mSectionsPagerAdapter);

            TabLayout tabLayout = findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(mViewPager);
        }catch(Exception ex){
            //Carregando Log do app
            app.myPrintLog(TAG, getClass().getSimpleName(), "onCreate", null ,true, this, false);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            //Para remover e esconder a progress bar de carregar informações do web service, caso o usuário retorne a activity antes da conexão ser finalizada
            ProgressBar progF = findViewById(R.id.mrcRegAP_progress1);
            if (progF != null && progF.getVisibility() == View.VISIBLE) {
                progF.setVisibility(View.GONE);
            }

            //Para remover e esconder a progress bar de carregar informações do web service, caso o usuário retorne a activity antes da conexão ser finalizada
            progF = findViewById(R.id.mrcRegMP_progress1);
            if (progF != null && progF.getVisibility() == View.VISIBLE) {
                progF.setVisibility(View.GONE);
            }

        }catch(Exception ex){
            //Carregando Log do app
            app.myPrintLog(TAG, getClass().getSimpleName(), "onDestroy", null ,true, this, false);
        }
    }
}
