/*
 * Manages the app's local SQLite database "db_ipontomobile" at schema version 52 through
 * SQLiteOpenHelper. onCreate builds the six tables of a fresh install. onUpgrade brings an older
 * database forward inside one transaction, adding any missing tables and columns oldest build
 * first. Before each change, atualizou checks whether a column is present, and the deuErro field
 * gathers failures so that one failed statement rolls back the whole upgrade and makes it throw.
 * After an upgrade that crosses a threshold version, flags are written to the app's
 * SharedPreferences, and apagaTodosRegistros and pegaString serve callers for clearing a table and
 * normalising text values.
 */
package br.com.cyrivel.ipontomobile.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.cyrivel.ipontomobile.MyApplication;

/**
 * Classe principal de acesso a base de dados.
 */

public class PrincipalDAO extends SQLiteOpenHelper {

    // Instância da aplicação, usada para o log
    protected static final MyApplication app = MyApplication.getInstance();

    // Constante com o nome do banco de dados
    private static final String NOME_BANCO_DADOS = "db_ipontomobile";

    // Constante com a Versão do banco de dados
    // Sempre que fizer alguma alteração na estrutura da base de dados
    // aumentar em 1 unidade
    private static final int VERSAO_BANCO_DADOS = 52;

    /**
     * Kept for the logging calls and for opening the app's SharedPreferences in onUpgrade;
     * SQLiteOpenHelper receives the same context through super.
     */
    protected final Context mContext;

    /**
     * Set to true by any caught failure inside onUpgrade and never reset on this instance; after
     * the switch it alone decides between committing and throwing SQLiteException.
     */
    private Boolean deuErro = false;
    /**
     * Log text printed in the finally block of onUpgrade; it gains a line only when the
     * transaction is committed, so a failed upgrade logs it unchanged.
     */
    private String texto = "";

    public PrincipalDAO(Context context) {

        // O SQLiteOpenHelper chama nosso onCreate e onUpgrade
        // quando o banco for aberto
        super(context, NOME_BANCO_DADOS, null, VERSAO_BANCO_DADOS);

        this.mContext = context;

    }

    // Método responsável por criar a estrutura da base de dados
    @Override
    public void onCreate(SQLiteDatabase db) {
        app.myPrintLog("minha", this.getClass().getSimpleName(),"PrincipalDAO > onCreate",null,true, mContext,true);
        // SQLiteOpenHelper calls onCreate only for a database with no schema version yet, so this
        // builds the full version 52 layout at once and no build block of onUpgrade runs for that
        // database.
        String sql = "";

        // Escrevemos nossas tabelas em String do método onCreate
        // e executamos o comando, que irá criá-las
        sql = "CREATE TABLE CONFIG ("+
                "DATA_ULT_SINC DATETIME DEFAULT (CURRENT_DATE) NOT NULL" +
                ")";
        db.execSQL(sql);
        // CONFIG is meant to hold one row; DEFAULT VALUES fills DATA_ULT_SINC with CURRENT_DATE,
        // so the row already exists before any sync updates it.
        sql = "INSERT INTO CONFIG DEFAULT VALUES";
        db.execSQL(sql);

        // PEDESTRE is declared with every column that the upgrade blocks add one at a time, so a
        // fresh install and an upgraded database end with the same column names, though some
        // defaults differ (see build 27).
        sql = "CREATE TABLE PEDESTRE ("+
                "CODIGO INTEGER PRIMARY KEY UNIQUE NOT NULL, " +
                "NOME VARCHAR (150) NOT NULL, " +
                "SENHA VARCHAR (20) NOT NULL, " +
                "PIS VARCHAR (20), " +
                "CAMINHO_FOTO VARCHAR (60), " +
                "RAZAO VARCHAR (255), " +
                "ENDERECO VARCHAR (255), " +
                "CNPJ VARCHAR (18), " +
                "QTD_OFFLINE INTEGER DEFAULT 0, " +
                "EXIGE_SENHA CHAR(1) DEFAULT 'N', " +
                "EXIGE_FOTO CHAR(1) DEFAULT 'N', " +
                "CRACHA VARCHAR(16), " +
                "FUNCIONARIO_DESDE DATE, " +
                "CARGO VARCHAR(40), " +
                "DEPARTAMENTO VARCHAR(40), " +
                "SETOR VARCHAR(40), " +
                "CENTRO_CUSTO VARCHAR(40), " +
                "MOTIVO_AFASTAMENTO VARCHAR(100), " +
                "AFASTAMENTO_DE DATE, " +
                "AFASTAMENTO_ATE DATE, " +
                "EXAME_MEDICO DATE, " +
                "TERMINO_EXPERIENCIA DATE, " +
                "DIA_ABERTURA_PONTO INTEGER, " +
                "EXIGE_CLASSIFICACAO CHAR(1) DEFAULT 'N', " +
                "CONTROLE_OCORRENCIA CHAR(1) DEFAULT 'N', " +
                "PERMITE_APP CHAR(1) DEFAULT 'S', " +
                "PERMITE_OCORRENCIA CHAR(1) DEFAULT 'S', " +
                "REC_FACIAL CHAR(1) DEFAULT 'N', " +
                "MODO_FACIAL CHAR(1) DEFAULT '0', " +
                "CERCA_ELETRONICA VARCHAR(500) DEFAULT NULL, " +
                "RES_GEOGRAFICA CHAR(1) DEFAULT 'N', " +
                "QTD_ONLINE INTEGER DEFAULT 10, " +
                "PERMITE_PONTO_SEM_FACE CHAR(1) DEFAULT 'N', " +
                "CONTROLA_QTD_ONLINE CHAR(1) DEFAULT 'N', " +
                "NOME_BANCO VARCHAR(50), " +
                "CODIGO_EMPRESA VARCHAR(3), " +
                "REPP CHAR(1) DEFAULT 'N', " +
                "REPP_DATAHORA VARCHAR(20), " +
                "FACE1 DATE, " +
                "FACE2 DATE, " +
                "CPF VARCHAR(18), " +
                "FUSO_HORARIO INTERGER DEFAULT 3" +
                ");";
        db.execSQL(sql);

        // ID is an INTEGER PRIMARY KEY, so it is the SQLite rowid alias, while ID_APONTAMENTO is a
        // separate UNIQUE text key; inserting a second row with the same ID_APONTAMENTO fails on
        // that constraint.
        sql = "CREATE TABLE APONTAMENTO (" +
                "ID INTEGER PRIMARY KEY UNIQUE NOT NULL, " +
                "ID_APONTAMENTO VARCHAR(255) UNIQUE NOT NULL, " +
                "COD_PEDESTRE VARCHAR (16) NOT NULL, " +
                "PIS VARCHAR (16), " +
                "DATA_PONTO DATE NOT NULL, " +
                "HORA_PONTO TIME NOT NULL, " +
                "UTC VARCHAR (10), " +
                "COORDENADAS VARCHAR (100), " +
                "ENDERECO VARCHAR (255), " +
                "PRECISAO INTEGER, " +
                "DATA_SINC DATETIME, " +
                "CODHASH VARCHAR (255), " +
                "IMEI VARCHAR (150), " +
                "CLASSIFICACAO INTEGER, " +
                "COD_OCORRENCIA INTEGER, " +
                "OBS_OCORRENCIA VARCHAR(120), " +
                "STATUS_CODE VARCHAR(5), " +
                "NSR VARCHAR(255), " +
                "ORIGEM CHAR(1), " +
                "NSR_P VARCHAR(255), " +
                "ONLINE CHAR(1) DEFAULT 'S'" +
                ")";
        db.execSQL(sql);

        sql = "CREATE TABLE CLASSIFICACAO (ID INTEGER PRIMARY KEY UNIQUE NOT NULL, DESCRICAO VARCHAR(40))";
        db.execSQL(sql);

        sql = "CREATE TABLE OCORRENCIA (ID INTEGER PRIMARY KEY UNIQUE NOT NULL, DESCRICAO VARCHAR(40))";
        db.execSQL(sql);

        // CODPEDESTRE is the primary key, so there is at most one SEGURANCA row per pedestre code;
        // no foreign key ties it to PEDESTRE.
        sql = "CREATE TABLE SEGURANCA (" +
                "CODPEDESTRE INTEGER PRIMARY KEY UNIQUE NOT NULL, " +
                "DATAHORA_ACEITE VARCHAR(20) DEFAULT NULL, " +
                "FACE VARCHAR(20) DEFAULT NULL, " +
                "FOTO VARCHAR(20) DEFAULT NULL, " +
                "GEO VARCHAR(20) DEFAULT NULL, " +
                "BUILD_VERSAO VARCHAR(5) DEFAULT NULL)";
        db.execSQL(sql);
    }

    /**
     * Verifica se a coluna já existe...
     * Passado o nome da coluna ele verifica na tabela.
     *
     * @param db - Referencia do banco de dados
     * @return true - já existe
     */
    private boolean atualizou(SQLiteDatabase db, String nomeTabela, String coluna) {
        Cursor c = null;
        boolean columnExists = false;
        try {
            // nomeTabela is concatenated into the statement text; every call in onUpgrade passes a
            // fixed table name.
            c = db.rawQuery("PRAGMA table_info("+nomeTabela+")", null);

            int nameColumnIndex = c.getColumnIndexOrThrow("name");
            do {
                if (!c.moveToNext())
                    break;
                String name = c.getString(nameColumnIndex);
                // The match is exact and case-sensitive: a column stored as "descricao" would not
                // match "DESCRICAO".
                if(name.equals(coluna)){
                    columnExists = true;
                    break;
                }
            } while (true);

        } catch (Exception e) {
            app.myPrintLog("minha", this.getClass().getSimpleName(),"jaAtualizou", e.getMessage(),true, mContext,false);
        } finally {
            // The cursor is closed on both paths, including when getColumnIndexOrThrow throws
            // before the loop starts.
            if(c!=null)
                c.close();
        }
        return columnExists;
    }

    // Atualizando a estrutura da base de dados
    // A estratégia aqui será nunca zerar nossa base de dados indevidamente
    // Desta forma, se existe uma coluna nova inserimos ela nesse método
    // se houver a necessidade de uma nova tabela, criamos ela aqui
    // É importante colocar o catch para tratarmos uma eventual falha
    // Os builds são aplicados do mais antigo para o mais novo, sem break entre eles
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        app.myPrintLog("minha", this.getClass().getSimpleName(),"PrincipalDAO > onUpgrade", oldVersion+" >> "+newVersion,true, mContext,true);

        // For equal or lower versions the whole method does nothing, including the preference
        // updates in the finally block.
        if(newVersion > oldVersion) {

            // One transaction wraps every build block, so all schema changes of this upgrade are
            // committed together or not at all.
            db.beginTransaction();
            try {

                app.myPrintLog("minha", this.getClass().getSimpleName(), "onUpgrade", "Começando a transação no banco", true, mContext, false);

                // The switch is on oldVersion. It enters at the first build the database may lack
                // and, having no break, falls through every later build up to 52, oldest first,
                // so a table is altered only after the build that creates it. Each block is
                // guarded by atualizou, so a repeated run does not add a column twice. A new
                // version needs its block placed below build 52 to keep this chain.
                switch (oldVersion) {
                    // Build 12; an older database starts here too and goes through every build.
                    default:
                    case 11:
                    case 12:
                        app.myPrintLog("minha", this.getClass().getSimpleName(), "onUpgrade", "Passando pelo build 12", true, mContext, false);

                        // DESCRICAO is probed instead of the table itself: a missing CLASSIFICACAO
                        // has no columns, atualizou returns false, and the table is created.
                        if (!atualizou(db, "CLASSIFICACAO", "DESCRICAO")) {
                            try {
                                db.execSQL("CREATE TABLE CLASSIFICACAO (ID INTEGER PRIMARY KEY UNIQUE NOT NULL, DESCRICAO VARCHAR(40));");
                            } catch (Exception e) { deuErro = true; }
                        }
                        // Each statement sits in its own try, so the later ones still run after a
                        // failure, but that failure has already set deuErro and the whole upgrade
                        // is rolled back at the end.
                        if (!atualizou(db, "APONTAMENTO", "CLASSIFICACAO")) {
                            try {
                                db.execSQL("ALTER TABLE APONTAMENTO ADD COLUMN CLASSIFICACAO INTEGER;");
                            } catch (Exception e) { deuErro = true; }
                        }
                        if (!atualizou(db, "PEDESTRE", "EXIGE_CLASSIFICACAO")) {
                            try {
                                db.execSQL("ALTER TABLE PEDESTRE ADD COLUMN EXIGE_CLASSIFICACAO CHAR(1) DEFAULT 'N';");
                            } catch (Exception e) { deuErro = true; }
                        }

                    // Build 19
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        app.myPrintLog("minha", this.getClass().getSimpleName(), "onUpgrade", "Passando pelo build 19", true, mContext, false);

                        // Same probe as for CLASSIFICACAO: a missing OCORRENCIA table reports no
                        // DESCRICAO column, which triggers its creation.
                        if (!atualizou(db, "OCORRENCIA", "DESCRICAO")) {
                            try {
                                db.execSQL("CREATE TABLE OCORRENCIA (ID INTEGER PRIMARY KEY UNIQUE NOT NULL, DESCRICAO VARCHAR(40));");
                            } catch (Exception e) { deuErro = true; }
                        }
                        if (!atualizou(db, "PEDESTRE", "CONTROLE_OCORRENCIA")) {
                            try {
                                db.execSQL("ALTER TABLE PEDESTRE ADD COLUMN CONTROLE_OCORRENCIA CHAR(1) DEFAULT 'N';");
                            } catch (Exception e) { deuErro = true; }
                        }
                        // The statements share one try. If the rebuild fails, neither
                        // ocorrencia column is added.
                        if (!atualizou(db, "APONTAMENTO", "COD_OCORRENCIA")) {
                            try {
                                // Runs the script from coordenadasNaoObrigatoria one statement at a
                                // time, since execSQL runs only the first, which rebuilds
                                // APONTAMENTO. COD_OCORRENCIA and OBS_OCORRENCIA are then added to
                                // the rebuilt table.
                                for (String comando : coordenadasNaoObrigatoria().split(";"))
                                    db.execSQL(comando);
                                // These two ALTERs must follow the rebuild, because the rebuilt
                                // APONTAMENTO holds only the fourteen columns copied by
                                // coordenadasNaoObrigatoria.
                                db.execSQL("ALTER TABLE APONTAMENTO ADD COLUMN COD_OCORRENCIA INTEGER;");
                                db.execSQL("ALTER TABLE APONTAMENTO ADD COLUMN OBS_OCORRENCIA VARCHAR(120);");
                            } catch (Exception e) { deuErro = true; }
                        }

                    // Build 27
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                        app.myPrintLog("minha", this.getClass().getSimpleName(), "onUpgrade", "Passando pelo build 27", true, mContext, false);

                        // A missing SEGURANCA table has no DATAHORA_ACEITE column, so this check
                        // both creates the table and adds the build 27 columns to PEDESTRE and
                        // APONTAMENTO. The table is created here with two columns; builds 50 and
                        // 52 add the others.
                        if (!atualizou(db, "SEGURANCA", "DATAHORA_ACEITE")) {
                            try {
                                db.execSQL("CREATE TABLE SEGURANCA (" +
                                        "CODPEDESTRE INTEGER PRIMARY KEY UNIQUE NOT NULL, " +
                                        "DATAHORA_ACEITE VARCHAR(20) DEFAULT NULL)");
                            } catch (Exception e) { deuErro = true; }

                            try {
                                // Upgraded databases get PERMITE_APP with DEFAULT 'N' here, while
                                // onCreate declares 'S', so existing PEDESTRE rows read 'N'.
                                db.execSQL("ALTER TABLE PEDESTRE ADD COLUMN PERMITE_APP CHAR(1) DEFAULT 'N';");
                            } catch (Exception e) { deuErro = true; }

                            try {
                                db.execSQL("ALTER TABLE PEDESTRE ADD COLUMN REC_FACIAL CHAR(1) DEFAULT 'N';");
                            } catch (Exception e) { deuErro = true; }

                            try {
                                db.execSQL("ALTER TABLE PEDESTRE ADD COLUMN MODO_FACIAL CHAR(1) DEFAULT '0';");
                            } catch (Exception e) { deuErro = true; }

                            try {
                                // STATUS_CODE is added to APONTAMENTO under the SEGURANCA check,
                                // so a database whose APONTAMENTO already has it while SEGURANCA
                                // is missing makes this ALTER fail, set deuErro and roll back the
                                // upgrade.
                                db.execSQL("ALTER TABLE APONTAMENTO ADD COLUMN STATUS_CODE VARCHAR(5);");
                            } catch (Exception e) { deuErro = true; }
                        }

                    // Build 28
                    case 28:
                        app.myPrintLog("minha", this.getClass().getSimpleName(), "onUpgrade", "Passando pelo build 28", true, mContext, false);

                        // The NSR check also guards ORIGEM and PERMITE_OCORRENCIA. If NSR exists,
                        // none of the three runs; if NSR is missing but ORIGEM exists, the
                        // duplicate-column error sets deuErro.
                        if (!atualizou(db, "APONTAMENTO", "NSR")) {
                            try {
                                db.execSQL("ALTER TABLE APONTAMENTO ADD COLUMN NSR VARCHAR(255);");
                            } catch (Exception e) { deuErro = true; }

                            try {
                                db.execSQL("ALTER TABLE APONTAMENTO ADD COLUMN ORIGEM CHAR(1);");
                            } catch (Exception e) { deuErro = true; }

                            try {
                                db.execSQL("ALTER TABLE PEDESTRE ADD COLUMN PERMITE_OCORRENCIA CHAR(1) DEFAULT 'S';");
                            } catch (Exception e) { deuErro = true; }
                        }

                    // Build 30
                    case 29:
                    case 30:
                        app.myPrintLog("minha", this.getClass().getSimpleName(), "onUpgrade", "Passando pelo build 30", true, mContext, false);

                        // No DEFAULT is given, so existing rows read NULL, the same value onCreate
                        // declares for this column.
                        if (!atualizou(db, "PEDESTRE", "CERCA_ELETRONICA")) {
                            try {
                                db.execSQL("ALTER TABLE PEDESTRE ADD COLUMN CERCA_ELETRONICA VARCHAR(500);");
                            } catch (Exception e) { deuErro = true; }
                        }

                    // Build 37
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                        app.myPrintLog("minha", this.getClass().getSimpleName(), "onUpgrade", "Passando pelo build 37", true, mContext, false);

                        if (!atualizou(db, "PEDESTRE", "RES_GEOGRAFICA")) {
                            try {
                                db.execSQL("ALTER TABLE PEDESTRE ADD COLUMN RES_GEOGRAFICA CHAR(1) DEFAULT 'N';");
                            } catch (Exception e) { deuErro = true; }
                        }

                    // Build 38
                    case 38:
                        app.myPrintLog("minha", this.getClass().getSimpleName(), "onUpgrade", "Passando pelo build 38", true, mContext, false);

                        if (!atualizou(db, "PEDESTRE", "QTD_ONLINE")) {
                            try {
                                // Existing PEDESTRE rows read QTD_ONLINE as 10 through the
                                // DEFAULT, the same value onCreate gives new rows.
                                db.execSQL("ALTER TABLE PEDESTRE ADD COLUMN QTD_ONLINE INTEGER DEFAULT 10;");
                            } catch (Exception e) { deuErro = true; }
                        }

                    // Build 39
                    case 39:
                        app.myPrintLog("minha", this.getClass().getSimpleName(), "onUpgrade", "Passando pelo build 39", true, mContext, false);

                        if (!atualizou(db, "PEDESTRE", "PERMITE_PONTO_SEM_FACE")) {
                            try {
                                db.execSQL("ALTER TABLE PEDESTRE ADD COLUMN PERMITE_PONTO_SEM_FACE CHAR(1) DEFAULT 'N';");
                            } catch (Exception e) { deuErro = true; }
                        }

                    // Build 42
                    case 40:
                    case 41:
                    case 42:
                        app.myPrintLog("minha", this.getClass().getSimpleName(), "onUpgrade", "Passando pelo build 42", true, mContext, false);

                        if (!atualizou(db, "PEDESTRE", "CONTROLA_QTD_ONLINE")) {
                            try {
                                db.execSQL("ALTER TABLE PEDESTRE ADD COLUMN CONTROLA_QTD_ONLINE CHAR(1) DEFAULT 'N';");
                            } catch (Exception e) { deuErro = true; }
                        }

                    // Build 46
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                        app.myPrintLog("minha", this.getClass().getSimpleName(), "onUpgrade", "Passando pelo build 46", true, mContext, false);

                        // NOME_BANCO guards CODIGO_EMPRESA too; the two are added only together.
                        if (!atualizou(db, "PEDESTRE", "NOME_BANCO")) {
                            try {
                                db.execSQL("ALTER TABLE PEDESTRE ADD COLUMN NOME_BANCO VARCHAR(50);");
                            } catch (Exception e) { deuErro = true; }
                            try {
                                db.execSQL("ALTER TABLE PEDESTRE ADD COLUMN CODIGO_EMPRESA VARCHAR(3);");
                            } catch (Exception e) { deuErro = true; }
                        }
                        // This check on APONTAMENTO also guards the two REPP columns of PEDESTRE,
                        // so those are added only when NSR_P is missing.
                        if (!atualizou(db, "APONTAMENTO", "NSR_P")) {
                            try {
                                db.execSQL("ALTER TABLE APONTAMENTO ADD COLUMN NSR_P VARCHAR(255);");
                            } catch (Exception e) { deuErro = true; }
                            try {
                                db.execSQL("ALTER TABLE PEDESTRE ADD COLUMN REPP CHAR(1) DEFAULT 'N';");
                            } catch (Exception e) { deuErro = true; }
                            try {
                                db.execSQL("ALTER TABLE PEDESTRE ADD COLUMN REPP_DATAHORA VARCHAR(20);");
                            } catch (Exception e) { deuErro = true; }
                        }

                    // Build 48
                    case 47:
                    case 48:
                        app.myPrintLog("minha", this.getClass().getSimpleName(), "onUpgrade", "Passando pelo build 48", true, mContext, false);

                        // FUSO_HORARIO guards four more columns across PEDESTRE and APONTAMENTO;
                        // when it is present none of CPF, ONLINE, FACE1 or FACE2 is tried. From
                        // version 47 with none of them, all five are added and existing
                        // APONTAMENTO rows read ONLINE as 'S'.
                        if (!atualizou(db, "PEDESTRE", "FUSO_HORARIO")) {
                            try {
                                // Existing PEDESTRE rows read 3 through the DEFAULT, the value
                                // onCreate also gives new rows.
                                db.execSQL("ALTER TABLE PEDESTRE ADD COLUMN FUSO_HORARIO INTEGER DEFAULT 3;");
                            } catch (Exception e) { deuErro = true; }
                            try {
                                db.execSQL("ALTER TABLE PEDESTRE ADD COLUMN CPF VARCHAR(18);");
                            } catch (Exception e) { deuErro = true; }
                            try {
                                db.execSQL("ALTER TABLE APONTAMENTO ADD COLUMN ONLINE CHAR(1) DEFAULT 'S';");
                            } catch (Exception e) { deuErro = true; }
                            try {
                                db.execSQL("ALTER TABLE PEDESTRE ADD COLUMN FACE1 DATE;");
                            } catch (Exception e) { deuErro = true; }
                            try {
                                db.execSQL("ALTER TABLE PEDESTRE ADD COLUMN FACE2 DATE;");
                            } catch (Exception e) { deuErro = true; }
                        }

                    // Build 50
                    case 49:
                    case 50:
                        app.myPrintLog("minha", this.getClass().getSimpleName(), "onUpgrade", "Passando pelo build 50", true, mContext, false);

                        // This ALTER depends on SEGURANCA existing; in the fall-through it comes
                        // after the CREATE of build 27, and if that CREATE failed this one fails
                        // too and sets deuErro.
                        if (!atualizou(db, "SEGURANCA", "BUILD_VERSAO")) {
                            try {
                                db.execSQL("ALTER TABLE SEGURANCA ADD COLUMN BUILD_VERSAO VARCHAR (5);");
                            } catch (Exception e) { deuErro = true; }
                        }

                    // Build 52
                    case 51:
                    case 52:

                        app.myPrintLog("minha", this.getClass().getSimpleName(), "onUpgrade", "Passando pelo build 52", true, mContext, false);

                        // FACE guards FOTO and GEO as well; these three complete the SEGURANCA
                        // columns that onCreate declares.
                        if (!atualizou(db, "SEGURANCA", "FACE")) {

                            try {
                                db.execSQL("ALTER TABLE SEGURANCA ADD COLUMN FACE VARCHAR (5) DEFAULT NULL;");
                            } catch (Exception e) { deuErro = true; }

                            try {
                                db.execSQL("ALTER TABLE SEGURANCA ADD COLUMN FOTO VARCHAR (5) DEFAULT NULL;");
                            } catch (Exception e) { deuErro = true; }

                            try {
                                db.execSQL("ALTER TABLE SEGURANCA ADD COLUMN GEO VARCHAR (5) DEFAULT NULL;");
                            } catch (Exception e) { deuErro = true; }

                        }

                }
                // Any caught failure above sets deuErro. When it is set, setTransactionSuccessful
                // is skipped, endTransaction rolls back every change made since
                // beginTransaction, and the exception makes the open fail instead of going on
                // with the old schema.
                if(!deuErro){
                    db.setTransactionSuccessful(); // Se tudo deu certo, da commit
                    app.myPrintLog("minha", this.getClass().getSimpleName(), "onUpgrade", "Transação OK!!!", true, mContext, false);
                    texto += "\n*** Transação OK!!!";
                } else {
                    // The message carries both versions, for example "Falha ao atualizar o banco:
                    // 27 >> 52".
                    throw new SQLiteException("Falha ao atualizar o banco: " + oldVersion + " >> " + newVersion);
                }

            } finally {
                // endTransaction comes first in the finally block, so the preference writes below
                // take place after the transaction is closed.
                db.endTransaction();

                app.myPrintLog("minha", this.getClass().getSimpleName(), "onUpgrade > finally", texto, true, mContext, false);

                // Being in finally, the preference writes run even when the upgrade threw and was
                // rolled back. Each test checks that an upgrade crosses a version: 27 >> 52 takes
                // this first branch, and since it also sets primeiroAcesso, an upgrade crossing
                // both 21 and 52 needs only this branch.
                if(oldVersion < 52 && newVersion >= 52){
                    try {
                        app.myPrintLog("minha", this.getClass().getSimpleName(), "onUpgrade > finally >>> oldVersion < 52 && newVersion >= 52", "VERSÃO REPP!!!", true, mContext, false);
                        // commit writes synchronously, so the flags are stored before the database
                        // open returns to its caller.
                        SharedPreferences.Editor editor = mContext.getSharedPreferences("sharedPreferences_ipontomobile", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("primeiroAcesso",true);
                        // Removing the key leaves exibe_apresentacao absent, so readers fall back
                        // to their own default for it.
                        editor.remove("exibe_apresentacao");
                        editor.commit();
                    } catch (Exception e) {
                        app.myPrintLog("minha", this.getClass().getSimpleName(), "onUpgrade > finally >>> oldVersion < 51 && newVersion >= 51", e.getMessage(), true, mContext, false);
                    }
                } else if(oldVersion < 21 && newVersion >= 21){ // LGPD
                    // Taken only by an upgrade that crosses 21 without reaching 52; it sets
                    // primeiroAcesso but leaves exibe_apresentacao in place.
                    try {
                        app.myPrintLog("minha", this.getClass().getSimpleName(), "onUpgrade > finally >>> oldVersion < 21 && newVersion >= 21", "VERSÃO LGPD!!!", true, mContext, false);
                        SharedPreferences.Editor editor = mContext.getSharedPreferences("sharedPreferences_ipontomobile", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("primeiroAcesso",true);
                        editor.commit();
                    } catch (Exception e) {
                        app.myPrintLog("minha", this.getClass().getSimpleName(), "onUpgrade > finally >>> oldVersion < 21 && newVersion >= 21", e.getMessage(), true, mContext, false);
                    }
                }
            }
        }

    }


    /**
     * minimo selects the scope: 0 empties nomeTabela, and any other value deletes only rows whose
     * DATA_SINC is set, so unsynced rows stay. The second form needs a DATA_SINC column, which
     * only APONTAMENTO has among the tables created here; on any other table the error is caught
     * and logged. A null minimo fails on unboxing and is caught the same way.
     */
    public void apagaTodosRegistros(String nomeTabela, Integer minimo) {
        SQLiteDatabase db;
        try {
            // Opening here may trigger onCreate or onUpgrade on first use; if that throws, the
            // catch below logs it and nothing is deleted.
            db = this.getReadableDatabase();
            if(minimo==0) {
                db.delete(nomeTabela, null, null);
            } else {
                db.delete(nomeTabela, "DATA_SINC IS NOT NULL", null);
                // The success line is logged only in the filtered branch, so a full delete leaves
                // no log entry.
                app.myPrintLog("minha", this.getClass().getSimpleName(), "apagaTodosRegistros :: SUCESSO!", null,true, mContext,false);
            }
        } catch (Exception e) { app.myPrintLog("minha", this.getClass().getSimpleName(), "apagaTodosRegistros", e.getMessage(),true, mContext,false); }
    }

    // Verifica se vem alguma valor de retorno em algum campo String.
    // Se não retorma null;
    public String pegaString(String campo){
        try {
            // Examples: null, "" and "NULL" give null; " " and "0" come back unchanged, since
            // nothing is trimmed.
            if(campo==null || campo.equalsIgnoreCase("null") || campo.isEmpty()) return null; else return campo;
        } catch (Exception e) {
            app.myPrintLog("minha", this.getClass().getSimpleName(),"pegaString", e.getMessage(),true, mContext,false);
            return null;
        }
    }

    /**
     * Builds a script separated by semicolons that copies APONTAMENTO to a temporary table, drops
     * it, recreates it with fourteen columns and COORDENADAS without NOT NULL, copies those
     * fourteen back by name and drops the copy. Split on ";" it gives seven statements. Any other
     * column of the old APONTAMENTO is not copied back, so its data is lost.
     */
    private String coordenadasNaoObrigatoria() {

        String string;

        // The caller splits on every ";", so no statement here may contain a semicolon inside a
        // literal or it would be cut in two.
        string = "PRAGMA foreign_keys = 0;";
        string += "CREATE TABLE sqlitestudio_temp_table AS SELECT * FROM APONTAMENTO;";
        string += "DROP TABLE APONTAMENTO;";
        string += "CREATE TABLE APONTAMENTO (";
        // Fragments are joined with no separator, so each carries its own comma or leading space;
        // "PRIMARY KEY" + " UNIQUE" + " NOT NULL," gives "PRIMARY KEY UNIQUE NOT NULL,".
        string += "ID             INTEGER       PRIMARY KEY";
        string += " UNIQUE";
        string += " NOT NULL,";
        string += "ID_APONTAMENTO VARCHAR (255) UNIQUE";
        string += " NOT NULL,";
        string += "COD_PEDESTRE   VARCHAR (16)  NOT NULL,";
        string += "PIS            VARCHAR (16),";
        string += "DATA_PONTO     DATE          NOT NULL,";
        string += "HORA_PONTO     TIME          NOT NULL,";
        string += "UTC            VARCHAR (10),";
        string += "COORDENADAS    VARCHAR (100),";
        string += "ENDERECO       VARCHAR (255),";
        string += "PRECISAO       INTEGER,";
        string += "DATA_SINC      DATETIME,";
        string += "CODHASH        VARCHAR (255),";
        string += "IMEI           VARCHAR (150),";
        string += "CLASSIFICACAO  INTEGER";
        string += ");";
        // The column lists name each column on both sides, so the copy does not depend on the
        // column order of the temporary table.
        string += "INSERT INTO APONTAMENTO (";
        string += "ID,";
        string += "ID_APONTAMENTO,";
        string += "COD_PEDESTRE,";
        string += "PIS,";
        string += "DATA_PONTO,";
        string += "HORA_PONTO,";
        string += "UTC,";
        string += "COORDENADAS,";
        string += "ENDERECO,";
        string += "PRECISAO,";
        string += "DATA_SINC,";
        string += "CODHASH,";
        string += "IMEI,";
        string += "CLASSIFICACAO";
        string += ") ";
        string += "SELECT ";
        string += "ID,";
        string += "ID_APONTAMENTO,";
        string += "COD_PEDESTRE,";
        string += "PIS,";
        string += "DATA_PONTO,";
        string += "HORA_PONTO,";
        string += "UTC,";
        string += "COORDENADAS,";
        string += "ENDERECO,";
        string += "PRECISAO,";
        string += "DATA_SINC,";
        string += "CODHASH,";
        string += "IMEI,";
        string += "CLASSIFICACAO";
        string += " FROM sqlitestudio_temp_table;";
        string += "DROP TABLE sqlitestudio_temp_table;";
        string += "PRAGMA foreign_keys = 1";

        return string;
    }


}
