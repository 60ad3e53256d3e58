package br.com.cyrivel.ipontomobile.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import br.com.cyrivel.ipontomobile.AppTeste;
import br.com.cyrivel.ipontomobile.enums.CONSENTIMENTO;
import br.com.cyrivel.ipontomobile.models.Apontamento;
import br.com.cyrivel.ipontomobile.models.Seguranca;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class BancoTest extends AppTeste {

    /** Um aparelho com o banco da versão 12: ao abrir, o app o atualiza sem perder as marcações guardadas. */
    @Test
    public void bancoDaVersao12GanhaAsTabelasEAsColunasNovas() throws Exception {
        File arquivo = app.getDatabasePath("db_ipontomobile");
        arquivo.getParentFile().mkdirs();
        SQLiteDatabase antigo = SQLiteDatabase.openOrCreateDatabase(arquivo, null);
        antigo.execSQL("CREATE TABLE CONFIG (DATA_ULT_SINC DATETIME DEFAULT (CURRENT_DATE) NOT NULL)");
        antigo.execSQL("CREATE TABLE PEDESTRE (CODIGO INTEGER PRIMARY KEY UNIQUE NOT NULL, NOME VARCHAR (150) NOT NULL, SENHA VARCHAR (20) NOT NULL, "
                + "PIS VARCHAR (20), CAMINHO_FOTO VARCHAR (60), RAZAO VARCHAR (255), ENDERECO VARCHAR (255), CNPJ VARCHAR (18), QTD_OFFLINE INTEGER DEFAULT 0, "
                + "EXIGE_SENHA CHAR(1) DEFAULT 'N', EXIGE_FOTO CHAR(1) DEFAULT 'N', CRACHA VARCHAR(16), FUNCIONARIO_DESDE DATE, CARGO VARCHAR(40), "
                + "DEPARTAMENTO VARCHAR(40), SETOR VARCHAR(40), CENTRO_CUSTO VARCHAR(40), MOTIVO_AFASTAMENTO VARCHAR(100), AFASTAMENTO_DE DATE, "
                + "AFASTAMENTO_ATE DATE, EXAME_MEDICO DATE, TERMINO_EXPERIENCIA DATE, DIA_ABERTURA_PONTO INTEGER)");
        antigo.execSQL("CREATE TABLE APONTAMENTO (ID INTEGER PRIMARY KEY UNIQUE NOT NULL, ID_APONTAMENTO VARCHAR(255) UNIQUE NOT NULL, "
                + "COD_PEDESTRE VARCHAR (16) NOT NULL, PIS VARCHAR (16), DATA_PONTO DATE NOT NULL, HORA_PONTO TIME NOT NULL, UTC VARCHAR (10), "
                + "COORDENADAS VARCHAR (100) NOT NULL, ENDERECO VARCHAR (255), PRECISAO INTEGER, DATA_SINC DATETIME, CODHASH VARCHAR (255), IMEI VARCHAR (150))");
        antigo.execSQL("INSERT INTO APONTAMENTO (ID_APONTAMENTO, COD_PEDESTRE, DATA_PONTO, HORA_PONTO, COORDENADAS) VALUES (?, ?, ?, ?, ?)",
                new Object[]{"antigo-1", "105", "2024-05-06", "08:01:00", "-23.5505,-46.6333"});
        antigo.setVersion(12);
        antigo.close();

        // Uma marcação nova, sem coordenadas, com o NSR e a origem dos builds seguintes.
        Apontamento novo = new Apontamento();
        novo.setIdApontamento("novo-1");
        novo.setCodPedestre("105");
        novo.setDataPonto("2024-05-07");
        novo.setHoraPonto("08:00:00");
        novo.setNsr("17");
        novo.setOrigem("P");
        novo.setOnline(false);
        new ApontamentoDAO(app).insere(novo);

        List<Apontamento> guardadas = new ApontamentoDAO(app).pegaDadosDB("01/05/2024", "31/05/2024", 0);
        assertEquals(2, guardadas.size());
        assertEquals("17", guardadas.get(0).getNsr());
        assertFalse(guardadas.get(0).isOnline());
        assertEquals("antigo-1", guardadas.get(1).getIdApontamento());
        assertEquals("-23.5505,-46.6333", guardadas.get(1).getCoordenadas());
        assertTrue(guardadas.get(1).isOnline());

        // A tabela dos aceites e consentimentos, que a versão 12 não tinha.
        aceitouOsTermos("105");
        Seguranca geo = new Seguranca();
        geo.setCodigo_pedestre("105");
        geo.setGeo("2024-05-07 08:00");
        new SegurancaDAO(app).insere(geo, null);
        assertFalse(new SegurancaDAO(app).precisaAceitarPolitica("105"));
        assertTrue(new SegurancaDAO(app).concordou("105", CONSENTIMENTO.GEO));
    }
}
