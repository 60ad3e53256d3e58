/*
 * Persists Pedestre records in the PEDESTRE table and answers questions about the stored record.
 * insere converts a Pedestre with pegaDadosDoPedestre and writes it with insertOrThrow.
 * pegaDadosDB walks every row and returns the last one it built, or null when the table is empty.
 * estaAfastado uses that record to check whether today lies inside its leave dates, and
 * atualizaDataDaFace stamps the current time into a caller-named column on every row. Failures
 * inside each try are logged through the inherited app.myPrintLog instead of being rethrown.
 */
package br.com.cyrivel.ipontomobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.cyrivel.ipontomobile.models.Pedestre;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PedestreDAO extends PrincipalDAO {

    private final static String TABELA = "PEDESTRE";

    public PedestreDAO(Context contexto) {
        super(contexto);
    }

    /**
     * Column names here must match the ones read in pegaDadosDB, but FACE1 and FACE2 are read
     * there and never written here, so an insert leaves them unset. SENHA, QTD_OFFLINE,
     * EXIGE_SENHA, EXIGE_FOTO and FUSO_HORARIO go in as the getters return them; every other
     * column goes through pegaString.
     */
    private ContentValues pegaDadosDoPedestre(Pedestre pedestre) {

        try {

            ContentValues registro = new ContentValues();

            registro.put("CODIGO", pedestre.getCodigo());
            registro.put("NOME", this.pegaString(pedestre.getNome()));
            registro.put("SENHA", pedestre.getSenha());
            registro.put("PIS", this.pegaString(pedestre.getPis()));
            registro.put("RAZAO", this.pegaString(pedestre.getRazao()));
            registro.put("ENDERECO", this.pegaString(pedestre.getEndereco()));
            registro.put("CNPJ", this.pegaString(pedestre.getCnpj()));
            registro.put("QTD_OFFLINE", pedestre.getQtdOffline());
            registro.put("EXIGE_SENHA", pedestre.getExigeSenha());
            registro.put("EXIGE_FOTO", pedestre.getExigeFoto());
            registro.put("CRACHA", this.pegaString(pedestre.getCracha()));
            registro.put("FUNCIONARIO_DESDE", this.pegaString(pedestre.getDesde()));
            registro.put("CARGO", this.pegaString(pedestre.getCargo()));
            registro.put("DEPARTAMENTO", this.pegaString(pedestre.getDepartamento()));
            registro.put("SETOR", this.pegaString(pedestre.getSetor()));
            registro.put("CENTRO_CUSTO", this.pegaString(pedestre.getCentroCusto()));
            registro.put("MOTIVO_AFASTAMENTO", this.pegaString(pedestre.getMotivo()));
            registro.put("AFASTAMENTO_DE", this.pegaString(pedestre.getAfastamentoDe()));
            registro.put("AFASTAMENTO_ATE", this.pegaString(pedestre.getAfastamentoAte()));
            registro.put("EXAME_MEDICO", this.pegaString(pedestre.getExameMedico()));
            registro.put("TERMINO_EXPERIENCIA", this.pegaString(pedestre.getTerminoExp()));
            registro.put("DIA_ABERTURA_PONTO", this.pegaString(pedestre.getDiaAberturaPonto()));
            registro.put("EXIGE_CLASSIFICACAO", this.pegaString(pedestre.getExigeClassificacao()));
            registro.put("CONTROLE_OCORRENCIA", this.pegaString(pedestre.getControleOcorrencia()));
            registro.put("PERMITE_APP", this.pegaString(pedestre.getPermiteApp()));
            registro.put("REC_FACIAL", this.pegaString(pedestre.getRecFacial()));
            registro.put("MODO_FACIAL", this.pegaString(pedestre.getModoFacial()));
            registro.put("PERMITE_OCORRENCIA", this.pegaString(pedestre.getPermiteOcorrencia()));
            registro.put("CERCA_ELETRONICA", this.pegaString(pedestre.getCercaEletronica()));
            registro.put("RES_GEOGRAFICA", this.pegaString(pedestre.getRes_geografica()));
            registro.put("QTD_ONLINE", this.pegaString(pedestre.getQtd_online()));
            registro.put("PERMITE_PONTO_SEM_FACE", this.pegaString(pedestre.getPermite_ponto_sem_face()));
            registro.put("CONTROLA_QTD_ONLINE", this.pegaString(pedestre.getControla_qtd_online()));
            registro.put("NOME_BANCO", this.pegaString(pedestre.getNome_banco()));
            registro.put("CODIGO_EMPRESA", this.pegaString(pedestre.getCodigo_empresa()));
            registro.put("REPP", this.pegaString(pedestre.getRepp()));
            registro.put("REPP_DATAHORA", this.pegaString(pedestre.getRepp_datahora()));
            registro.put("CPF", this.pegaString(pedestre.getCpf()));
            registro.put("FUSO_HORARIO", pedestre.getFuso_horario());

            return registro;

        } catch (Exception e) {

            // On any failure the partly filled registro is dropped, and an empty ContentValues is
            // returned in its place.
            app.myPrintLog("minha", this.getClass().getSimpleName(), "pegaDadosDoPedestre", e.getMessage(), true, mContext, false);
        }

        return new ContentValues();

    }

    public void insere(Pedestre pedestre) {

        try {

            ContentValues registro = pegaDadosDoPedestre(pedestre);
            // insertOrThrow raises SQLException when the row is rejected, so the success log below
            // runs only after a stored insert, and a rejection is logged by the catch.
            getWritableDatabase().insertOrThrow(TABELA, null, registro);

            app.myPrintLog("minha", this.getClass().getSimpleName(), "insere", pedestre.getNome(), true, mContext, false);

        } catch (Exception e) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "insere", e.getMessage(), true, mContext, false);
        }

    }

    /**
     * Every row is read and each one replaces the previous result, so with several rows the last
     * row the query returns wins, and with none the result is null. origem only labels the log
     * entry. The database and cursor are obtained outside any try, so a failure there reaches the
     * caller.
     */
    public Pedestre pegaDadosDB(String origem) {

        SQLiteDatabase db = getWritableDatabase();

        Pedestre pedestre = null;

        String sql = "SELECT * FROM " + TABELA;//pegando todos os Pedestres
        Cursor cursor = db.rawQuery(sql, null);

        while (cursor.moveToNext()) {

            try{

                // The object is created before the column reads, so if one read throws, the row
                // stays as a partly filled Pedestre and is still returned when it is the last row.
                pedestre = new Pedestre();

                pedestre.setCodigo(cursor.getInt(cursor.getColumnIndexOrThrow("CODIGO")));
                pedestre.setNome(cursor.getString(cursor.getColumnIndexOrThrow("NOME")));
                pedestre.setSenha(cursor.getString(cursor.getColumnIndexOrThrow("SENHA")));
                pedestre.setPis(cursor.getString(cursor.getColumnIndexOrThrow("PIS")));
                pedestre.setRazao(cursor.getString(cursor.getColumnIndexOrThrow("RAZAO")));
                pedestre.setEndereco(cursor.getString(cursor.getColumnIndexOrThrow("ENDERECO")));
                pedestre.setCnpj(cursor.getString(cursor.getColumnIndexOrThrow("CNPJ")));
                pedestre.setQtdOffline(cursor.getInt(cursor.getColumnIndexOrThrow("QTD_OFFLINE")));
                pedestre.setExigeSenha(cursor.getString(cursor.getColumnIndexOrThrow("EXIGE_SENHA")));
                pedestre.setExigeFoto(cursor.getString(cursor.getColumnIndexOrThrow("EXIGE_FOTO")));
                pedestre.setCracha(cursor.getString(cursor.getColumnIndexOrThrow("CRACHA")));
                pedestre.setDesde(cursor.getString(cursor.getColumnIndexOrThrow("FUNCIONARIO_DESDE")));
                pedestre.setCargo(cursor.getString(cursor.getColumnIndexOrThrow("CARGO")));
                pedestre.setDepartamento(cursor.getString(cursor.getColumnIndexOrThrow("DEPARTAMENTO")));
                pedestre.setSetor(cursor.getString(cursor.getColumnIndexOrThrow("SETOR")));
                pedestre.setCentroCusto(cursor.getString(cursor.getColumnIndexOrThrow("CENTRO_CUSTO")));
                pedestre.setMotivo(cursor.getString(cursor.getColumnIndexOrThrow("MOTIVO_AFASTAMENTO")));
                pedestre.setAfastamentoDe(cursor.getString(cursor.getColumnIndexOrThrow("AFASTAMENTO_DE")));
                pedestre.setAfastamentoAte(cursor.getString(cursor.getColumnIndexOrThrow("AFASTAMENTO_ATE")));
                pedestre.setExameMedico(cursor.getString(cursor.getColumnIndexOrThrow("EXAME_MEDICO")));
                pedestre.setTerminoExp(cursor.getString(cursor.getColumnIndexOrThrow("TERMINO_EXPERIENCIA")));
                pedestre.setDiaAberturaPonto(cursor.getString(cursor.getColumnIndexOrThrow("DIA_ABERTURA_PONTO")));
                pedestre.setExigeClassificacao(cursor.getString(cursor.getColumnIndexOrThrow("EXIGE_CLASSIFICACAO")));
                pedestre.setControleOcorrencia(cursor.getString(cursor.getColumnIndexOrThrow("CONTROLE_OCORRENCIA")));
                pedestre.setPermiteApp(cursor.getString(cursor.getColumnIndexOrThrow("PERMITE_APP")));
                pedestre.setRecFacial(cursor.getString(cursor.getColumnIndexOrThrow("REC_FACIAL")));
                pedestre.setModoFacial(cursor.getString(cursor.getColumnIndexOrThrow("MODO_FACIAL")));
                pedestre.setPermiteOcorrencia(cursor.getString(cursor.getColumnIndexOrThrow("PERMITE_OCORRENCIA")));
                pedestre.setCercaEletronica(cursor.getString(cursor.getColumnIndexOrThrow("CERCA_ELETRONICA")));
                pedestre.setRes_geografica(cursor.getString(cursor.getColumnIndexOrThrow("RES_GEOGRAFICA")));
                pedestre.setQtd_online(cursor.getString(cursor.getColumnIndexOrThrow("QTD_ONLINE")));
                pedestre.setPermite_ponto_sem_face(cursor.getString(cursor.getColumnIndexOrThrow("PERMITE_PONTO_SEM_FACE")));
                pedestre.setControla_qtd_online(cursor.getString(cursor.getColumnIndexOrThrow("CONTROLA_QTD_ONLINE")));
                pedestre.setNome_banco(cursor.getString(cursor.getColumnIndexOrThrow("NOME_BANCO")));
                pedestre.setCodigo_empresa(cursor.getString(cursor.getColumnIndexOrThrow("CODIGO_EMPRESA")));
                pedestre.setRepp(cursor.getString(cursor.getColumnIndexOrThrow("REPP")));
                pedestre.setRepp_datahora(cursor.getString(cursor.getColumnIndexOrThrow("REPP_DATAHORA")));
                // The row builder never writes FACE1 or FACE2; in this class only
                // atualizaDataDaFace can fill them, storing a "yyyy-MM-dd HH:mm:ss" timestamp.
                pedestre.setFace1(cursor.getString(cursor.getColumnIndexOrThrow("FACE1")));
                pedestre.setFace2(cursor.getString(cursor.getColumnIndexOrThrow("FACE2")));
                pedestre.setCpf(cursor.getString(cursor.getColumnIndexOrThrow("CPF")));
                pedestre.setFuso_horario(cursor.getInt(cursor.getColumnIndexOrThrow("FUSO_HORARIO")));

            }catch (Exception e){
                app.myPrintLog("minha", this.getClass().getSimpleName(), "pegaDadosDB > ["+origem+"]", e.getMessage(), true, mContext, false);
            }
        }

        // This is reached only when the loop ends normally; per-row exceptions are caught inside
        // the loop, so one bad row does not stop the scan.
        cursor.close();

        return pedestre;
    }

    /**
     * Returns true only when the stored record has both leave dates and today lies between them,
     * inclusive. A missing record, a missing or "null" date, an unparsable date or any other
     * exception each give false. origem is passed on to pegaDadosDB for its log label.
     */
    public boolean estaAfastado(String origem) {
        boolean estaAfastado = false;
        try {

            Pedestre pedestre = this.pegaDadosDB("PedestreDAO > estaAfastado > ["+origem+"]");

            if (pedestre == null){
                return false;
            }

            // The literal text "null" is treated like null or an empty string, and one missing
            // bound is enough to return false.
            if (pedestre.getAfastamentoDe() == null || pedestre.getAfastamentoDe().isEmpty() || pedestre.getAfastamentoDe().equals("null")
                    || pedestre.getAfastamentoAte() == null || pedestre.getAfastamentoAte().isEmpty() || pedestre.getAfastamentoAte().equals("null")) {

                return false;

            } else {

                // Stored dates must match this year-month-day pattern exactly; anything else makes
                // parseLocalDate throw, which the catch turns into false.
                DateTimeFormatter dateFormatDB = DateTimeFormat.forPattern("yyyy-MM-dd");

                LocalDate afastamentoDe = dateFormatDB.parseLocalDate(pedestre.getAfastamentoDe());
                LocalDate afastamentoAte = dateFormatDB.parseLocalDate(pedestre.getAfastamentoAte());
                // new LocalDate() is today in Joda's default time zone, and its toString is
                // already yyyy-MM-dd, so reparsing gives the same date with no time part.
                LocalDate agora = dateFormatDB.parseLocalDate(new LocalDate().toString());

                // Both bounds count: with leave from the 1st to the 10th, the 1st and the 10th
                // each return true and the 11th returns false. If AFASTAMENTO_DE is after
                // AFASTAMENTO_ATE, no day qualifies.
                if (agora.isAfter(afastamentoDe) || agora.isEqual(afastamentoDe)) {
                    if (agora.isBefore(afastamentoAte) || agora.isEqual(afastamentoAte)) {
                        estaAfastado = true;
                    }
                }
            }

        } catch (Exception e) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "estaAfastado", e.getMessage(), true, mContext, false);
            return false;
        }

        return estaAfastado;
    }

    /**
     * face is spliced into the statement as a column name, so it must name an existing PEDESTRE
     * column, such as FACE1 or FACE2, which pegaDadosDB reads. The statement has no WHERE clause,
     * so every row receives the same timestamp.
     */
    public void atualizaDataDaFace(String face) {
        Log.d("minha", "atualizaDataDaFace...");

        // The database is opened outside the try, so a failure to get it reaches the caller
        // instead of the log.
        SQLiteDatabase db = getWritableDatabase();
        try {
            // This gives local time to the second in the pattern's 19-character layout, which the
            // next line wraps in single quotes as an SQL string literal.
            String dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            String sql = "UPDATE PEDESTRE SET " + face + " = '" + dt+"'";
            Log.d("minha", "    "+sql);
            db.execSQL(sql);

        } catch (Exception e) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "atualizaDataDaFace", e.getMessage(), true, mContext, false);
        }
    }
}
