package br.com.cyrivel.ipontomobile.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import br.com.cyrivel.ipontomobile.R;
import br.com.cyrivel.ipontomobile.adapter.ApresentacaoAdapter;

public class ApresentacaoActivity extends AppCompatActivity {

    /**
     * Number of pages handed to the adapter.
     */
    final int qtd_telas = 4;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    public ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apresentacao);

        // Adapter que será usado para criar as expansões de cada uma das opções
        ApresentacaoAdapter mSectionsPagerAdapter = new ApresentacaoAdapter(getSupportFragmentManager(), 0, qtd_telas);

        // Definindo o ViewPager responsável por receber o adapter
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
    }
}
