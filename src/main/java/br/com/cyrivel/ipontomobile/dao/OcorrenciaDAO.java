/*
 * Reads and writes Ocorrencia objects against the OCORRENCIA table, using only its ID and
 * DESCRICAO columns. insere builds a row with pegaDadosOcorrencias and inserts it, and pegaDadosDB
 * loads all rows as objects. populaSpinner produces "id@descricao" strings ordered by DESCRICAO,
 * led by a "-1@" placeholder entry.
 */
package br.com.cyrivel.ipontomobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.cyrivel.ipontomobile.models.Ocorrencia;

import java.util.ArrayList;
import java.util.List;

public class OcorrenciaDAO extends PrincipalDAO {

    private static final String TABELA = "OCORRENCIA";

    public OcorrenciaDAO(Context contexto) {
        super(contexto);
    }

    /**
     * DESCRICAO goes through the inherited pegaString, while ID is stored unchanged.
     */
    private ContentValues pegaDadosOcorrencias(Ocorrencia _ocorrencia) {

        ContentValues registro = new ContentValues();

        registro.put("ID", _ocorrencia.getId());
        registro.put("DESCRICAO", this.pegaString(_ocorrencia.getDescricao()));

        return registro;
    }

    public void insere(Ocorrencia _ocorrencia) {
        try {

            ContentValues registro = pegaDadosOcorrencias(_ocorrencia);
            // A rejected row makes insert return -1 rather than throw, and the value is not
            // checked, so only exceptions thrown elsewhere in the try are logged.
            getWritableDatabase().insert(TABELA, null, registro);

        } catch (Exception e) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "insere", e.getMessage(), true, mContext, false);
        }
    }

    public ArrayList<Ocorrencia> pegaDadosDB(){
        // There is no try here, so database, query or column-lookup errors propagate; with no rows
        // the list comes back empty.
        SQLiteDatabase db = getReadableDatabase();

        ArrayList<Ocorrencia> listOcorrencias = new ArrayList<Ocorrencia>();

        String sql = "SELECT * FROM " + TABELA;
        Cursor cursor = db.rawQuery(sql, null);
        Ocorrencia ocorrencia;

        while (cursor.moveToNext()){
            ocorrencia = new Ocorrencia();
            ocorrencia.setId(cursor.getInt(cursor.getColumnIndexOrThrow("ID")));
            ocorrencia.setDescricao(cursor.getString(cursor.getColumnIndexOrThrow("DESCRICAO")));
            listOcorrencias.add(ocorrencia);
        }
        cursor.close();
        return listOcorrencias;
    }
    public List<String> populaSpinner(){

        List<String> labels = new ArrayList<String>();

        try {

            Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + TABELA + " ORDER BY DESCRICAO", null);

            // This entry is added only after rawQuery returns, so when the query throws, the list
            // is empty instead of holding only this entry.
            labels.add("-1@Escolha uma opção ...");

            while (cursor.moveToNext()) {
                // Concatenating with the empty string makes a NULL ID appear as "null"; ID 2 with
                // DESCRICAO "Falta" yields "2@Falta".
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
