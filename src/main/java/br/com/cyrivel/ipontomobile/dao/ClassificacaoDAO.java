/*
 * Maps Classificacao objects to and from rows of the CLASSIFICACAO table, whose columns are ID and
 * DESCRICAO. insere writes one object through the private row builder, pegaDadosDB reads every row
 * back, and populaSpinner returns "id@descricao" labels sorted by description behind a placeholder
 * whose id is -1.
 */
package br.com.cyrivel.ipontomobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.cyrivel.ipontomobile.models.Classificacao;

import java.util.ArrayList;
import java.util.List;

public class ClassificacaoDAO extends PrincipalDAO {

    private static final String TABELA = "CLASSIFICACAO";

    public ClassificacaoDAO(Context contexto) {
        super(contexto);
    }

    /**
     * Only the description goes through the inherited pegaString; the ID is stored exactly as
     * getId returns it.
     */
    private ContentValues pegaDadosClassificacoes(Classificacao _classificacao) {

        ContentValues registro = new ContentValues();

        registro.put("ID", _classificacao.getId());
        registro.put("DESCRICAO", this.pegaString(_classificacao.getDescricao()));

        return registro;
    }

    public void insere(Classificacao classificacao) {
        try {

            ContentValues registro = pegaDadosClassificacoes(classificacao);
            // insert returns -1 instead of throwing when a row is rejected, for example on a
            // duplicate key, and that result is ignored, so such a rejection never reaches the
            // catch below.
            getWritableDatabase().insert(TABELA, null, registro);

        } catch (Exception e) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "pegaString", e.getMessage(), true, mContext, false);
        }
    }

    public ArrayList<Classificacao> pegaDadosDB(){
        // This runs outside any try, so errors opening the database, running the query or finding
        // a missing column reach the caller; an empty table gives an empty list.
        SQLiteDatabase db = getReadableDatabase();

        ArrayList<Classificacao> listClassificacoes = new ArrayList<>();

        String sql = "SELECT * FROM " + TABELA;
        Cursor cursor = db.rawQuery(sql, null);
        Classificacao classificacao;

        while (cursor.moveToNext()){
            classificacao = new Classificacao();
            classificacao.setId(cursor.getInt(cursor.getColumnIndexOrThrow("ID")));
            classificacao.setDescricao(cursor.getString(cursor.getColumnIndexOrThrow("DESCRICAO")));
            listClassificacoes.add(classificacao);
        }
        cursor.close();
        return listClassificacoes;
    }
    public List<String> populaSpinner(){

        List<String> labels = new ArrayList<String>();

        try {

            Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + TABELA + " ORDER BY DESCRICAO", null);

            // The placeholder is added only after the query succeeds, so a failing query returns
            // an empty list without it.
            labels.add("-1@Escolha uma opção ...");

            while (cursor.moveToNext()) {
                // Concatenating with the empty string turns a NULL ID into the text "null"; a row
                // with ID 7 and DESCRICAO "Extra" gives "7@Extra".
                String id = "" + cursor.getString(cursor.getColumnIndexOrThrow("ID"));
                String descricao = cursor.getString(cursor.getColumnIndexOrThrow("DESCRICAO"));

                labels.add(id + "@" + descricao);
            }
            cursor.close();

        } catch (Exception e) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "populaSpinner", e.getMessage(), true, mContext, false);
        }

        return labels;
    }
}
