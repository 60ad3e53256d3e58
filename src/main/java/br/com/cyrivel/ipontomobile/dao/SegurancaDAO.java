/*
 * Stores and reads one privacy-consent row per pedestrian code in the SQLite table SEGURANCA.
 * insere calls jaExiste on its own open database to choose between inserting a full row and
 * updating only selected columns. pegaHoraAceite, precisaAceitarPolitica and concordou each read
 * one column back for a given code. Each of these methods opens its own database and closes it
 * before returning, and a failure inside its try block is logged through app.myPrintLog and turned
 * into a default result instead of being rethrown. The FACE, FOTO and GEO columns share their
 * names with the CONSENTIMENTO constants, because insere and concordou build column names from the
 * enum's name().
 */
package br.com.cyrivel.ipontomobile.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.cyrivel.ipontomobile.enums.CONSENTIMENTO;
import br.com.cyrivel.ipontomobile.models.Seguranca;

public class SegurancaDAO extends PrincipalDAO {

    private final String TABELA = "SEGURANCA";

    public SegurancaDAO(final Context pContext) {
        super(pContext);
    }

    /**
     * Builds the column values from the model, passing each value through pegaString. The three
     * consent columns are added only when pColunasTermos is true: insere passes true for a new row
     * and false for the fallback update, so that update leaves existing FACE, FOTO and GEO values
     * untouched.
     */
    private ContentValues pegaDadosSeguranca(Seguranca pSeguranca,
                                             boolean pColunasTermos) {
        ContentValues valores = new ContentValues();

        valores.put("CODPEDESTRE", pegaString(pSeguranca.getCodigo_pedestre()));
        valores.put("DATAHORA_ACEITE", pegaString(pSeguranca.getData_hora_aceite()));
        valores.put("BUILD_VERSAO", pegaString(pSeguranca.getBuild_versao()));

        if (pColunasTermos) {
            valores.put("FACE", pegaString(pSeguranca.getFace()));
            valores.put("FOTO", pegaString(pSeguranca.getFoto()));
            valores.put("GEO", pegaString(pSeguranca.getGeo()));
        }

        return valores;
    }

    /**
     * Runs on the caller's already open database, so it neither opens nor closes it. It returns
     * true when at least one row has this code. If the lookup fails it logs and returns false, so
     * insere then attempts an insert. The finally block closes the cursor only when the success
     * path has not already closed it.
     */
    private boolean jaExiste(String idCodigoPedestre, SQLiteDatabase db) {
        Cursor tabela = null;
        boolean jaExiste;
        try {
            tabela = db.rawQuery("SELECT CODPEDESTRE FROM SEGURANCA WHERE CODPEDESTRE = ?",
                    new String[]{idCodigoPedestre});
            jaExiste = (tabela.getCount() > 0);
            tabela.close();

        } catch (Exception e) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "jaExiste", e.getMessage(), true, mContext, false);
            jaExiste = false;
        } finally {
            if (tabela != null && !tabela.isClosed()) {
                tabela.close();
            }
        }

        return jaExiste;
    }

    /**
     * For a code with no row, a full row is inserted and pRetirarConsentimento is ignored. For an
     * existing row, a non-null pRetirarConsentimento sets only that column to NULL and the model's
     * consent fields are ignored; for example, CONSENTIMENTO.GEO writes GEO = NULL.
     */
    public void insere(final Seguranca pDado, final Enum<CONSENTIMENTO> pRetirarConsentimento) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {

            ContentValues valores;

            // Primeiro verifica se jah existe uma linha para o codigo de usuario.
            // E somente depois de verificar eh que insere ou atualiza a tabela desejada.
            boolean adicionarLinha = !jaExiste(pDado.getCodigo_pedestre(), db);

            if (adicionarLinha) {
                valores = pegaDadosSeguranca(pDado, true);
                // insertOrThrow raises on a constraint or SQL failure, and that error is caught
                // and logged below instead of reaching the caller.
                db.insertOrThrow("SEGURANCA", null, valores);
                app.myPrintLog("minha", this.getClass().getSimpleName(), "insere > INSERIDO :: " + pDado.getCodigo_pedestre() + " :: " + pDado.getData_hora_aceite(), null, true, mContext, false);

            } else {
                valores = null;

                if (pRetirarConsentimento != null) {
                    valores = new ContentValues();
                    valores.putNull(pRetirarConsentimento.name());

                } else {
                    // Each non-null consent field is written and each null one is skipped. If only
                    // getFoto() is non-null, only FOTO changes.
                    if (pDado.getFace() != null) {
                        valores = new ContentValues();
                        valores.put("FACE", pDado.getFace());
                    }

                    if (pDado.getFoto() != null) {
                        if (valores == null) {
                            valores = new ContentValues();
                        }
                        valores.put("FOTO", pDado.getFoto());
                    }

                    if (pDado.getGeo() != null) {
                        if (valores == null) {
                            valores = new ContentValues();
                        }
                        valores.put("GEO", pDado.getGeo());
                    }
                }

                // Se estiver null, atualiza apenas os dados basicos do aceite.
                if (valores == null) {
                    valores = pegaDadosSeguranca(pDado, false);
                }

                // The row is matched by CODPEDESTRE and the count of affected rows is ignored, so
                // an update that touches nothing is still logged as ATUALIZADO.
                db.updateWithOnConflict("SEGURANCA", valores, "CODPEDESTRE = ?", new String[]{pDado.getCodigo_pedestre()}, SQLiteDatabase.CONFLICT_NONE);

                app.myPrintLog("minha", this.getClass().getSimpleName(), "insere > ATUALIZADO :: CODPEDESTRE=" + pDado.getCodigo_pedestre() +
                        " :: DATAHORA_ACEITE=" + pDado.getData_hora_aceite() + " :: " + "FACE=" +
                        pDado.getFace() + " :: FOTO=" + pDado.getFoto() + " :: GEO=" + pDado.getGeo(), null, true, mContext, false);
            }

        } catch (final Exception e) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "insere", e.getMessage(), true, mContext, false);

        } finally {
            // Runs on every path, including after a failed insert or update, so the database
            // opened above is never left open by this method.
            db.close();
        }
    }

    /**
     * Returns DATAHORA_ACEITE from the first row matching the code. It returns null when no row
     * matches, when the stored value is null, or when the query fails.
     */
    public String pegaHoraAceite(String pCodigoPedestre) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor tabela = null;
        try {
            tabela = db.rawQuery("SELECT DATAHORA_ACEITE FROM SEGURANCA WHERE CODPEDESTRE = ?",
                    new String[]{pCodigoPedestre});

            String retorno;
            if (tabela.moveToNext()) {
                retorno = tabela.getString(tabela.getColumnIndexOrThrow("DATAHORA_ACEITE"));
            } else {
                retorno = null;
            }
            tabela.close();

            return retorno;

        } catch (Exception e) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "pegaHoraAceite", e.getMessage(), true, mContext, false);
            return null;
        } finally {
            if (tabela != null) {
                tabela.close();
            }
            db.close();
        }
    }

    /**
     * Returns false only when a row exists and its BUILD_VERSAO equals the literal "52". A stored
     * "51", a NULL value, a missing row or a query error all return true. The early return closes
     * the cursor and database itself, and the other paths close them below, where isOpen guards
     * the database close.
     */
    public boolean precisaAceitarPolitica(String pCodigoPedestre) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor tabela = null;

        try {
            tabela = db.rawQuery("SELECT BUILD_VERSAO FROM SEGURANCA WHERE CODPEDESTRE = ?", new String[]{pCodigoPedestre});
            if (tabela.moveToNext()) {
                String retorno = tabela.getString(tabela.getColumnIndexOrThrow("BUILD_VERSAO"));
                tabela.close();
                db.close();

                // Se a build armazenada for a mesma da politica atual, entao retorno eh falso,
                // mas tem casos em que a build fica nula, ai tem que aparecer para atualizar.
                return (retorno == null || !retorno.equals("52"));
            }
        } catch (Exception e) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "precisaAceitarPolitica", e.getMessage(), true, mContext, false);
        }

        if (tabela != null) {
            tabela.close();
        }
        if (db.isOpen()) {
            db.close();
        }
        return true;
    }

    /**
     * The column is chosen by concatenating pAspecto.name() into the SQL, so concordou(code,
     * CONSENTIMENTO.FACE) selects FACE. It returns true only when that column is non-null for the
     * code, and false for a missing row, a NULL value or a failed query.
     */
    public boolean concordou(String pCodigoPedestre, Enum<CONSENTIMENTO> pAspecto) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor tabela = null;

        try {
            tabela = db.rawQuery("SELECT " + pAspecto.name() + " FROM SEGURANCA WHERE CODPEDESTRE = ?",
                    new String[]{pCodigoPedestre});

            String retorno;
            if (tabela.moveToNext()) {
                retorno = tabela.getString(tabela.getColumnIndexOrThrow(pAspecto.name()));
            } else {
                tabela.close();
                return false;
            }

            return (retorno != null);

        } catch (Exception e) {
            app.myPrintLog("minha", this.getClass().getSimpleName(), "consentiu", e.getMessage(), true, mContext, false);
            return false;
        } finally {
            if (tabela != null) {
                tabela.close();
            }
            db.close();
        }
    }
}
