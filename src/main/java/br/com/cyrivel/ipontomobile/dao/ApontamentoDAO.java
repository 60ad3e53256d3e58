/*
 * Stores and reads clock-in records in the local SQLite table APONTAMENTO, using the database
 * access, pegaString and app logger inherited from PrincipalDAO. insere adds a new record by ID.
 * If that ID is already stored with a status other than 422, insere instead refreshes the sync
 * fields. The sync path reads pending rows with pegaApontamentosNaoSicronizados, which can fill a
 * missing address through the Android Geocoder, and then marks rows sent with
 * atualizaDataSincApontamento. The read methods split rows into plain punches, which have no
 * occurrence code, and occurrence entries; dates are stored as yyyy-MM-dd text. Except for insere,
 * every method catches its errors and logs them, then returns null, an empty list, a partial
 * result or 0.
 */
package br.com.cyrivel.ipontomobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;

import br.com.cyrivel.ipontomobile.models.Apontamento;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDate;

public class ApontamentoDAO extends PrincipalDAO{

    /**
     * Only the insert uses this constant; the queries spell the table name literally.
     */
    private final String TABELA = "APONTAMENTO";
    /**
     * Kept so each log call can be given the context.
     */
    private final Context mContext;

//==================================================================================================================================

    public ApontamentoDAO(Context context) {
        super(context);
        this.mContext = context;
    }

//==================================================================================================================================

    private ContentValues pegaDadosDoApontamento(Apontamento apontamento) throws Exception {

        // Maps each model field to a column of the same meaning for a full-row insert. Only insere
        // calls this method.
        ContentValues dados = new ContentValues();
        dados.put("ID_APONTAMENTO", this.pegaString(apontamento.getIdApontamento()));

        dados.put("COD_PEDESTRE", this.pegaString(apontamento.getCodPedestre()));

        dados.put("PIS", this.pegaString(apontamento.getPis()));
        dados.put("DATA_PONTO", this.pegaString(apontamento.getDataPonto()));
        dados.put("HORA_PONTO", this.pegaString(apontamento.getHoraPonto()));

        dados.put("UTC", this.pegaString(apontamento.getUtc()));

        dados.put("COORDENADAS", this.pegaString(apontamento.getCoordenadas()));
        dados.put("ENDERECO", this.pegaString(apontamento.getEndereco()));
        dados.put("PRECISAO", this.pegaString(apontamento.getPrecisao()));

        dados.put("DATA_SINC", this.pegaString(apontamento.getDataSinc()));

        dados.put("CODHASH", this.pegaString(apontamento.getCodHash()));
        dados.put("IMEI", this.pegaString(apontamento.getImei()));
        dados.put("CLASSIFICACAO", this.pegaString(apontamento.getClassificacao()));
        dados.put("COD_OCORRENCIA", this.pegaString(apontamento.getCodOcorrencia()));
        dados.put("OBS_OCORRENCIA", this.pegaString(apontamento.getObsOcorrencia()));

        dados.put("STATUS_CODE", this.pegaString(apontamento.getStatusCode()));

        dados.put("NSR", this.pegaString(apontamento.getNsr()));
        dados.put("ORIGEM", this.pegaString(apontamento.getOrigem()));
        dados.put("NSR_P", this.pegaString(apontamento.getNsr_p()));
        // The flag is stored as the text S or N. pegaDadosDB turns it back into a boolean by
        // comparing with "S".
        dados.put("ONLINE", (apontamento.isOnline() ? "S" : "N"));

        return dados;
    }

//==================================================================================================================================

    public void insere(Apontamento apontamento) throws Exception {
        // An ID is never inserted twice. If the ID exists and its status differs from 422, the
        // sync date, status and NSR values are refreshed, while endereco passed as null leaves the
        // stored address unchanged. If the ID exists with status 422, the call only logs. A new ID
        // gets a full row.
        if ( this.jaExiste(apontamento.getIdApontamento()) ){

            if( this.ehParaAtualizarDataSinc(apontamento.getIdApontamento()) ){

                // Esse ID já existia no banco, mas a data de sincronização pode ser atualizada a este ponto
                this.atualizaDataSincApontamento(
                        apontamento.getIdApontamento(),
                        apontamento.getStatusCode(),
                        null,
                        this.pegaString(apontamento.getNsr()),
                        this.pegaString(apontamento.getNsr_p())
                );

            }else{
                app.myPrintLog("minha", this.getClass().getSimpleName(),"insere","3) Apontamento '"+ apontamento.getIdApontamento() +"' já existia e não precisou atualizar a data de sincronização!", true, mContext, false);
            }

        }else{
            ContentValues dados = this.pegaDadosDoApontamento(apontamento);
            SQLiteDatabase db = getWritableDatabase();
            // insertOrThrow raises on a constraint failure, and since insere does not catch it,
            // the caller receives it.
            db.insertOrThrow(TABELA, null, dados);
            app.myPrintLog("minha", this.getClass().getSimpleName(),"insere","3) Apontamento '"+ apontamento.getIdApontamento() +"' salvo no banco local com sucesso!", true, mContext, false);
        }
    }

//==================================================================================================================================

    private boolean ehParaAtualizarDataSinc(String cod_apontamento) {

        SQLiteDatabase db;
        Cursor cursor = null;

        try {
            db = getReadableDatabase();
            // Counts the rows with this ID whose status is not 422. Under SQL comparison rules, a
            // row whose STATUS_CODE is NULL does not satisfy <> and so is not counted.
            cursor = db.rawQuery("SELECT ID_APONTAMENTO FROM APONTAMENTO WHERE ID_APONTAMENTO = ? AND STATUS_CODE <> ?", new String[]{cod_apontamento, "422"});
            int qtdRegistro = cursor.getCount();
            cursor.close();
            db.close();

            return qtdRegistro > 0;

        }catch (Exception ex){
            app.myPrintLog("minha", getClass().getSimpleName(),"ehParaAtualizarDataSinc",ex.getMessage(),true, mContext, false);
            // A query failure counts as "no update needed", so insere only logs the existing ID.
            return false;
        }finally {
            // On the normal path the cursor is already closed, so this only closes a cursor left
            // open by an exception.
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
    }

//==================================================================================================================================

    private boolean jaExiste(String cod_apontamento) {

        SQLiteDatabase db;
        Cursor cursor = null;

        try {
            db = getReadableDatabase();
            // Checks for the ID alone, whatever the row's status.
            cursor = db.rawQuery("SELECT ID_APONTAMENTO FROM APONTAMENTO WHERE ID_APONTAMENTO = ?", new String[]{cod_apontamento});
            int qtdRegistro = cursor.getCount();
            cursor.close();
            db.close();

            return qtdRegistro > 0;

        }catch (Exception ex){
            app.myPrintLog("minha", getClass().getSimpleName(),"jaExiste > "+ cod_apontamento,ex.getMessage(),true, mContext, false);
            // On a query failure this reports the ID as absent, so insere falls through to the
            // insert branch.
            return false;
        }finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }

    }

//==================================================================================================================================

    public List<Apontamento> pegaDadosDB(String dtInicio, String dtFim, int tipo) {

        SQLiteDatabase db;
        Cursor cursor = null;

        try {

            db = getReadableDatabase();

            // Transformando a data no formato correto de SQLite
            String ano = dtInicio.split("/")[2];
            String mes = dtInicio.split("/")[1];
            String dia = dtInicio.split("/")[0];
            // Converts the input from dd/MM/yyyy into yyyy-MM-dd. An input with fewer than three
            // slash-separated parts throws here, the catch handles it, and the call returns null.
            dtInicio = ano +"-"+ mes +"-"+ dia;

            ano = dtFim.split("/")[2];
            mes = dtFim.split("/")[1];
            dia = dtFim.split("/")[0];
            dtFim = ano +"-"+ mes +"-"+ dia;

            // BETWEEN compares text, which follows date order only because both bounds and the
            // column use yyyy-MM-dd; both ends are included. The LEFT JOIN keeps records with no
            // occurrence, and their DESCRICAO comes back null.
            String sql = "SELECT A.*, O.DESCRICAO FROM APONTAMENTO A LEFT JOIN OCORRENCIA O ON A.COD_OCORRENCIA = O.ID WHERE (A.DATA_PONTO BETWEEN ? AND ?)";
            // With tipo 0 the query keeps rows with no occurrence code, counting NULL, the text
            // 'NULL' and the empty string as "none". Any other tipo keeps only rows that have a
            // code.
            sql += (tipo == 0 ? " AND (A.COD_OCORRENCIA IS NULL OR A.COD_OCORRENCIA = 'NULL' OR A.COD_OCORRENCIA = '')" : " AND (A.COD_OCORRENCIA IS NOT NULL AND A.COD_OCORRENCIA <> 'NULL' AND A.COD_OCORRENCIA <> '')");
            sql += " ORDER BY A.DATA_PONTO DESC, A.HORA_PONTO DESC";

            cursor = db.rawQuery(sql, new String[]{ dtInicio, dtFim });
            List<Apontamento> lista;

            // An empty result gives null rather than an empty list, so callers must check for
            // null.
            if(cursor.getCount() > 0){
                lista = new ArrayList<>();

                Apontamento apontamento;
                while (cursor.moveToNext()){

                    apontamento = new Apontamento();
                    // COD_PEDESTRE, IMEI, CLASSIFICACAO and COD_OCORRENCIA are not loaded; only
                    // the occurrence description is.
                    apontamento.setIdApontamento( cursor.getString(cursor.getColumnIndexOrThrow("ID_APONTAMENTO")) );
                    apontamento.setPis( cursor.getString(cursor.getColumnIndexOrThrow("PIS")) );
                    apontamento.setDataPonto( cursor.getString(cursor.getColumnIndexOrThrow("DATA_PONTO")) );
                    apontamento.setHoraPonto( cursor.getString(cursor.getColumnIndexOrThrow("HORA_PONTO")) );
                    apontamento.setUtc( cursor.getString(cursor.getColumnIndexOrThrow("UTC")) );
                    apontamento.setCoordenadas( cursor.getString(cursor.getColumnIndexOrThrow("COORDENADAS")) );
                    apontamento.setEndereco( cursor.getString(cursor.getColumnIndexOrThrow("ENDERECO")) );
                    apontamento.setPrecisao( cursor.getString(cursor.getColumnIndexOrThrow("PRECISAO")) );
                    apontamento.setCodHash( cursor.getString(cursor.getColumnIndexOrThrow("CODHASH")) );
                    apontamento.setDataSinc( cursor.getString(cursor.getColumnIndexOrThrow("DATA_SINC")) );
                    apontamento.setDscOcorrencia( cursor.getString(cursor.getColumnIndexOrThrow("DESCRICAO")) );
                    apontamento.setObsOcorrencia( cursor.getString(cursor.getColumnIndexOrThrow("OBS_OCORRENCIA")) );
                    apontamento.setStatusCode( cursor.getString(cursor.getColumnIndexOrThrow("STATUS_CODE")) );

                    apontamento.setNsr( cursor.getString(cursor.getColumnIndexOrThrow("NSR")) );
                    apontamento.setOrigem( cursor.getString(cursor.getColumnIndexOrThrow("ORIGEM")) );
                    apontamento.setNsr_p( cursor.getString(cursor.getColumnIndexOrThrow("NSR_P")) );
                    // If ONLINE is NULL, getString returns null and equals throws. The catch then
                    // runs and the whole call returns null.
                    apontamento.setOnline( cursor.getString(cursor.getColumnIndexOrThrow("ONLINE")).equals("S") );

                    lista.add(apontamento);
                }

            }else{
                lista = null;
            }

            cursor.close();
            return lista;

        }catch (Exception ex){
            app.myPrintLog("minha", getClass().getSimpleName(),"pegaDadosDB",ex.getMessage(),true, mContext, false);
            if(cursor != null){
                cursor.close();
            }
            return null;
        }

    }

//==================================================================================================================================
    // TIPO: 0 apontamentos; 1 ocorrencias

    public List<Apontamento> pegaApontamentosDoDia(LocalDate dtApontamentos, int tipo) {

        SQLiteDatabase db;
        Cursor cursor = null;

        try {

            db = getReadableDatabase();
            // Only date and time are loaded. Joda LocalDate.toString() gives yyyy-MM-dd, which
            // matches the stored DATA_PONTO text.
            String sql = "SELECT DATA_PONTO, HORA_PONTO FROM APONTAMENTO WHERE DATA_PONTO = ?";
            sql += (tipo == 0 ? " AND (COD_OCORRENCIA IS NULL OR COD_OCORRENCIA = 'NULL' OR COD_OCORRENCIA = '')" : " AND (COD_OCORRENCIA IS NOT NULL AND COD_OCORRENCIA <> 'NULL' AND COD_OCORRENCIA <> '')");
            // The rows all share one date, so the order comes from HORA_PONTO ascending, earliest
            // punch first.
            sql += " ORDER BY DATA_PONTO DESC, HORA_PONTO";

            cursor = db.rawQuery(sql, new String[]{ dtApontamentos.toString() });
            List<Apontamento> lista;
            // No rows for the day gives null, not an empty list.
            if(cursor.getCount() > 0){

                lista = new ArrayList<>();
                while (cursor.moveToNext()){

                    Apontamento apontamento = new Apontamento();
                    apontamento.setDataPonto( cursor.getString(cursor.getColumnIndexOrThrow("DATA_PONTO")) );
                    apontamento.setHoraPonto( cursor.getString(cursor.getColumnIndexOrThrow("HORA_PONTO")) );

                    lista.add( apontamento );
                }

            }else{
                lista = null;
            }

            cursor.close();
            return lista;

        }catch (Exception ex){

            app.myPrintLog("minha", getClass().getSimpleName(),"pegaApontamentosDoDia",ex.getMessage(),true, mContext, false);

            if (cursor != null){
                cursor.close();
            }

            return null;
        }

    }

//==================================================================================================================================

    public Apontamento pegaUltimoApontamento(){
        Apontamento apontamento = null;

        // The database is opened outside the try, so a failure to open it reaches the caller.
        SQLiteDatabase db = getReadableDatabase();

        try {
            // Sorting by date, then time, descending with LIMIT 1 yields the newest row, so the
            // loop runs at most once. The result is null if the table is empty or the query fails.
            Cursor cursor = db.rawQuery("SELECT * FROM APONTAMENTO ORDER BY DATA_PONTO DESC, HORA_PONTO DESC LIMIT 1", null);

            while (cursor.moveToNext()){

                apontamento = new Apontamento();
                apontamento.setDataPonto( cursor.getString(cursor.getColumnIndexOrThrow("DATA_PONTO")) );
                apontamento.setHoraPonto( cursor.getString(cursor.getColumnIndexOrThrow("HORA_PONTO")) );
                apontamento.setUtc( cursor.getString(cursor.getColumnIndexOrThrow("UTC")) );
                apontamento.setCoordenadas( cursor.getString(cursor.getColumnIndexOrThrow("COORDENADAS")) );
                apontamento.setEndereco( cursor.getString(cursor.getColumnIndexOrThrow("ENDERECO")) );
                apontamento.setDataSinc( cursor.getString(cursor.getColumnIndexOrThrow("DATA_SINC")) );
                apontamento.setStatusCode( cursor.getString(cursor.getColumnIndexOrThrow("STATUS_CODE")) );
                apontamento.setOrigem( cursor.getString(cursor.getColumnIndexOrThrow("ORIGEM")) );

            }
            cursor.close();

        }catch (Exception ex){
            app.myPrintLog("minha", getClass().getSimpleName(),"pegaUltimoApontamento",ex.getMessage(),true, mContext, false);
        }

        return apontamento;
    }

//==================================================================================================================================

    public List<Apontamento> pegaApontamentosNaoSicronizados(Context context, Boolean buscarEndereco, Boolean somenteHoje){

        SQLiteDatabase db = getReadableDatabase();
        // The list starts empty, so a query with no rows or a failure returns an empty list or the
        // rows read before the failure, never null.
        List<Apontamento> lista = new ArrayList<>();

        String sql;

        // Without the today filter, the query takes rows never synced plus every row whose status
        // is not 422.
        if(!somenteHoje){

            // PEGA OS APONTAMENTOS AINDA NÃO SINCRONIZADOS E OS QUE NÃO ESTÃO COM STATUS 422
            sql = "SELECT a.* FROM APONTAMENTO a WHERE (a.DATA_SINC IS NULL) or (a.STATUS_CODE <> 422) ORDER BY ID";

        }else{

            // PEGA OS APONTAMENTOS NÃO SINCRONIZADOS E OS DE HOJE COM STATUS DIFERENTE DE 200 E 422
            String dataHoje = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            // AND binds tighter than OR, so this reads as DATA_SINC IS NULL OR (status not 200 and
            // not 422 AND DATA_PONTO is today). Unsynced rows from any day still come back; only
            // rows that were sent but got another status are limited to today.
            sql = "SELECT a.* FROM APONTAMENTO a WHERE (a.DATA_SINC IS NULL) or (a.STATUS_CODE <> 200 and a.STATUS_CODE <> 422) AND DATA_PONTO = '"+ dataHoje +"' ORDER BY ID";
        }

        try {
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()){

                Apontamento apontamento = new Apontamento();
                apontamento.setIdApontamento( cursor.getString(cursor.getColumnIndexOrThrow("ID_APONTAMENTO")) );
                apontamento.setCodPedestre( cursor.getString(cursor.getColumnIndexOrThrow("COD_PEDESTRE")) );
                apontamento.setPis( cursor.getString(cursor.getColumnIndexOrThrow("PIS")) );
                apontamento.setDataPonto( cursor.getString(cursor.getColumnIndexOrThrow("DATA_PONTO")) );
                apontamento.setHoraPonto( cursor.getString(cursor.getColumnIndexOrThrow("HORA_PONTO")) );
                apontamento.setUtc( cursor.getString(cursor.getColumnIndexOrThrow("UTC")) );
                apontamento.setCoordenadas( cursor.getString(cursor.getColumnIndexOrThrow("COORDENADAS")) );
                apontamento.setEndereco( cursor.getString(cursor.getColumnIndexOrThrow("ENDERECO")) );

                Thread thread = null;
                // The lookup runs only when it was asked for, coordinates are present and
                // pegaString gives null for the stored address.
                if(buscarEndereco && apontamento.getCoordenadas() != null && this.pegaString(apontamento.getEndereco()) == null){
                    thread = new Thread(() -> {
                        try {

                            Geocoder geocoder = new Geocoder(context, Locale.getDefault());

                            if(apontamento.getCoordenadas() != null){
                                // Coordinates are expected as "latitude,longitude". Fewer than two
                                // parts skips the lookup, and a number that fails to parse is
                                // logged by the catch below.
                                String[] coord = apontamento.getCoordenadas().split(",");
                                if(coord.length > 1){
                                    List<Address> addressList = geocoder.getFromLocation(Double.parseDouble(coord[0]), Double.parseDouble(coord[1]),1);
                                    if( addressList.size() > 0 ){
                                        app.myPrintLog("minha", this.getClass().getSimpleName(),"pegaApontamentosNaoSicronizados","ENDEREÇO SUCESSO: "+ addressList.get(0).getAddressLine(0), true, mContext, false);
                                        // Address lines longer than 255 characters are cut with
                                        // subSequence(0,254), which keeps 254 characters; a
                                        // 300-character line becomes 254.
                                        if(addressList.get(0).getAddressLine(0).length() > 255){
                                            apontamento.setEndereco(addressList.get(0).getAddressLine(0).subSequence(0,254).toString());
                                        }else{
                                            apontamento.setEndereco(addressList.get(0).getAddressLine(0));
                                        }
                                    }
                                }
                            }

                        } catch (Exception geoEx) {
                            app.myPrintLog("minha", this.getClass().getSimpleName(),"pegaApontamentosNaoSicronizados",geoEx.getMessage(), true, mContext, false);
                        }
                        app.myPrintLog("minha", this.getClass().getSimpleName(),"pegaApontamentosNaoSicronizados > LIBERANDO ENDEREÇO", null, true, mContext, false);
                    });
                    thread.start();
                }

                if(thread != null){
                    try{
                        int x = 0;
                        // Polls the geocoding thread up to 10 times, 250 ms apart, so each row
                        // waits about 2.5 s at most. After that the row continues with whatever
                        // address is set at that moment, and the thread is not stopped.
                        while ((!thread.getState().equals(Thread.State.TERMINATED)) && (x < 10) ) {
                            app.myPrintLog("minha", this.getClass().getSimpleName(),"pegaApontamentosNaoSicronizados > ESPERANDO ENDEREÇO", null, true, mContext, false);
                            x++;
                            try {
                                Thread.sleep(250);
                            }catch (Exception ignored){}
                        }
                        app.myPrintLog("minha", this.getClass().getSimpleName(),"pegaApontamentosNaoSicronizados > LIBERADO ENDEREÇO", null, true, mContext, false);
                    }catch (Exception exEnd){
                        app.myPrintLog("minha", this.getClass().getSimpleName(),"pegaApontamentosNaoSicronizados > int x = 0",exEnd.getMessage(), true, mContext, false);
                    }
                }

                // The rest of the columns are read after the wait. DATA_SINC, STATUS_CODE, NSR and
                // ORIGEM are not loaded into these records.
                apontamento.setPrecisao( cursor.getString(cursor.getColumnIndexOrThrow("PRECISAO")) );
                apontamento.setCodHash( cursor.getString(cursor.getColumnIndexOrThrow("CODHASH")) );
                apontamento.setImei( cursor.getString(cursor.getColumnIndexOrThrow("IMEI")) );
                apontamento.setClassificacao( cursor.getString(cursor.getColumnIndexOrThrow("CLASSIFICACAO")) );
                apontamento.setCodOcorrencia( cursor.getString(cursor.getColumnIndexOrThrow("COD_OCORRENCIA")) );
                apontamento.setObsOcorrencia( cursor.getString(cursor.getColumnIndexOrThrow("OBS_OCORRENCIA")) );

                lista.add(apontamento);
            }
            cursor.close();

        }catch (Exception ex){
            app.myPrintLog("minha",this.getClass().getSimpleName(),"pegaApontamentosNaoSicronizados",ex.getMessage(), true, mContext, false);
        }

        return lista;
    }

//==================================================================================================================================

    public void atualizaDataSincApontamento(String codApontamento, String statusCode, String endereco, String nsr, String nsrP) {

        SQLiteDatabase db = getWritableDatabase();

        try {
            // The sync timestamp is the current device time, at minute precision, as yyyy-MM-dd
            // HH:mm.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            Date data = new Date();

            List<Object> args = new ArrayList<>();
            String sql = "UPDATE APONTAMENTO SET DATA_SINC = ?, STATUS_CODE = ?";
            args.add(sdf.format(data));
            // String.valueOf on a null String gives the text "null", so a null status is stored as
            // that word.
            args.add(String.valueOf(statusCode));
            // Optional columns are added only when not null, so passing null keeps the stored
            // value. For example, endereco null, nsr "10" and nsrP null gives SET DATA_SINC = ?,
            // STATUS_CODE = ?, NSR = ? WHERE ID_APONTAMENTO = ? with four arguments.
            if(endereco != null){
                sql += ", ENDERECO = ?";
                args.add(endereco);
            }
            if(nsr != null){
                sql += ", NSR = ?";
                args.add(nsr);
            }
            if(nsrP != null){
                sql += ", NSR_P = ?";
                args.add(nsrP);
            }
            sql += " WHERE ID_APONTAMENTO = ?";
            args.add(String.valueOf(codApontamento));

            // The arguments are bound by position, so they must be added in the same order as the
            // placeholders were appended above.
            db.execSQL(sql, args.toArray());
            app.myPrintLog("minha",this.getClass().getSimpleName(),"atualizaDataSincApontamento", sql, true, mContext, false);

        }catch (Exception ex){
            app.myPrintLog("minha",this.getClass().getSimpleName(),"atualizaDataSincApontamento",ex.getMessage(), true, mContext, false);
        }

    }

//==================================================================================================================================

    public void atualizaDataSincConfig() {

        SQLiteDatabase db = getWritableDatabase();

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            Date data = new Date();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(data);
            // Stores the time five minutes ahead, so running this at 10:58 records 11:03.
            calendar.add(Calendar.MINUTE, 5);

            // With no WHERE clause, this sets DATA_ULT_SINC on every row of CONFIG.
            db.execSQL("UPDATE CONFIG SET DATA_ULT_SINC = '"+ sdf.format(calendar.getTime()) +"'");

        }catch (Exception ex){
            app.myPrintLog("minha",this.getClass().getSimpleName(),"atualizaDataSincConfig",ex.getMessage(), true, mContext, false);
        }
    }

//==================================================================================================================================

    public int qtdAptosHoje() {
        SQLiteDatabase db = getWritableDatabase();
        int qtd = 0;

        try {
            // Counts today's plain punches, using the same NULL, 'NULL' or empty rule as the list
            // queries.
            String sql = "SELECT COUNT(ID) as qtd FROM APONTAMENTO WHERE DATA_PONTO = ? AND (COD_OCORRENCIA IS NULL OR COD_OCORRENCIA = 'NULL' OR COD_OCORRENCIA = '')";
            String hoje = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

            Cursor cursor = db.rawQuery(sql, new String[]{ hoje });
            // COUNT always returns exactly one row, so this moves onto it. Any error leaves qtd at
            // 0.
            cursor.moveToNext();

            qtd = cursor.getInt(cursor.getColumnIndexOrThrow("qtd"));
            cursor.close();

        }catch (Exception ex){
            app.myPrintLog("minha",this.getClass().getSimpleName(),"qtdAptosHoje",ex.getMessage(), true, mContext, false);
        }

        return qtd;
    }

//==================================================================================================================================

    public void atualizaNSR_P(String codApontamento, String nsrPonto) {

        SQLiteDatabase db = getWritableDatabase();

        try {

            String sql = "UPDATE APONTAMENTO SET NSR_P = ? WHERE ID_APONTAMENTO = ?";

            // As in atualizaDataSincApontamento, a null argument becomes the text "null". A null
            // codApontamento therefore matches only an ID stored as that word.
            db.execSQL(sql, new Object[]{ String.valueOf(nsrPonto), String.valueOf(codApontamento) });
            app.myPrintLog("minha",this.getClass().getSimpleName(),"atualizaNSR_P", sql, true, mContext, false);

        }catch (Exception ex){
            app.myPrintLog("minha",this.getClass().getSimpleName(),"atualizaNSR_P",ex.getMessage(), true, mContext, false);
        }
    }

//==================================================================================================================================

}
