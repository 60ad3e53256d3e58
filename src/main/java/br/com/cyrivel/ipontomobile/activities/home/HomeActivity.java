/*
 * Drives the home screen: on creation it sends the user to login on first access; otherwise it
 * builds the toolbar, drawer and header and refreshes a clock text every 100 ms. On each resume it
 * may start an automatic sync, writes the long-form date, shows the last apontamento and enables
 * or disables the ponto and ocorrência buttons from the pedestre's flags. A button tap goes
 * through registrarApontamento, which checks device mode, GEO consent and location permission,
 * then the quantity checks of validaMarcacao for a ponto, and finally launches the
 * complementary-marking screen or the facial screen. The field tipo carries the tapped kind across
 * permission callbacks, and both result callbacks reset it together with app.ID_APONTAMENTO,
 * MY_REQUEST_FACIAL and MY_RESULT_FACIAL. On some results a dialog schedules a reminder alarm for
 * the next marking.
 */
package br.com.cyrivel.ipontomobile.activities.home;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import br.com.cyrivel.ipontomobile.MyReceiver;
import br.com.cyrivel.ipontomobile.R;
import br.com.cyrivel.ipontomobile.activities.BaseActivity;
import br.com.cyrivel.ipontomobile.activities.ConfiguracoesActivity;
import br.com.cyrivel.ipontomobile.activities.FacialActivity;
import br.com.cyrivel.ipontomobile.activities.MrcComplementarActivity;
import br.com.cyrivel.ipontomobile.activities.MrcRegistradasActivity;
import br.com.cyrivel.ipontomobile.activities.PerfilActivity;
import br.com.cyrivel.ipontomobile.activities.PoliticaPrivacidadeActivity;
import br.com.cyrivel.ipontomobile.activities.SobreActivity;
import br.com.cyrivel.ipontomobile.dao.ApontamentoDAO;
import br.com.cyrivel.ipontomobile.dao.PedestreDAO;
import br.com.cyrivel.ipontomobile.dao.SegurancaDAO;
import br.com.cyrivel.ipontomobile.enums.CONSENTIMENTO;
import br.com.cyrivel.ipontomobile.models.Apontamento;
import br.com.cyrivel.ipontomobile.models.Pedestre;
import br.com.cyrivel.ipontomobile.syncronize.Sincroniza;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import livroandroid.lib.utils.AndroidUtils;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Classe que define o layout para essa activity.
 */
public class HomeActivity extends BaseActivity
{
	/**
	 * Views of the last-apontamento card, filled by atualizaUltimoApontamento; they are looked up
	 * in instanciaComponentes and stay null until that method has run.
	 */
	private TextView mTtvDataHora;
	private TextView mTtvUtc;
	private TextView mTtvOrigem;
	private TextView mTtvLocalizacao;
	/**
	 * Marking buttons; atualizaBotoesMarcacaoEMenus enables them with alpha 1.0 or disables them
	 * with alpha .25, and the drawer's nav_ponto and nav_ocorrencia entries forward to them
	 * through performClick.
	 */
	private Button mBtnPonto;
	private Button mBtnOcorrencia;
	private ConstraintLayout mViewUltMrcComp;
	private LinearLayout mLayoutPrincipal;
	
	/**
	 * Pickers of the next-marking dialog, reassigned each time chamaConfiguraPrxMarcacao inflates
	 * a new dialog and read later by that dialog's radio listener and positive-button listener.
	 */
	private DatePicker dtpDia;
	private TimePicker tmpHora;

	/**
	 * Preferences file opened in onCreate; nearly every method reads keys from it (primeiroAcesso,
	 * sync, data_hora, ChaveAcesso, CodPedestre and others), so it must be set before any of them
	 * runs.
	 */
	public SharedPreferences sp;
	public ProgressDialog homeProgressDialog;

	/**
	 * Set by setUpNavDrawer; navigationView stays null until then, which is why
	 * atualizaBotoesMarcacaoEMenus checks it before touching menu items.
	 */
	protected DrawerLayout drawer;
	protected NavigationView navigationView = null;
	private Toolbar toolbar = null;

	/**
	 * Written by registrarApontamento from the button tag, forced to 1 by
	 * atualizaBotoesMarcacaoEMenus when only ocorrência is allowed, sent as the "tipo" extra to
	 * the launched screen and reset to -1 by both result callbacks.
	 */
	private int tipo = -1; // Se o tipo for 0 temrpos uma marcação do ponto. Se o tipo for 1 temos uma marcação por ocorrência.

	/**
	 * Método que atualiza o Navigation header (na verdade o background dele) para manter a coerência com o status do pedestre (Ativo/Afastado).
	 */
	public void atualizaHeader()
	{
		// try-with-resources closes the DAO both after the header is filled and when an exception
		// jumps to the catch, which only logs it.
		try (PedestreDAO pedestreDAO = new PedestreDAO(this))
		{
			NavigationView navigationView = findViewById(R.id.nav_view);
			// Index 0 is the drawer's header view; its status text and background switch together
			// between afastado and ativo.
			View header = navigationView.getHeaderView(0);
			TextView mHeader_ttv_Status = header.findViewById(R.id.header_ttv_status);

			if (pedestreDAO.estaAfastado("HomeActivity > atualizaHeader"))
			{
				mHeader_ttv_Status.setText(R.string.afastado);
				header.setBackgroundResource(R.drawable.header_afastado);
			}
			else
			{
				mHeader_ttv_Status.setText(R.string.ativo);
				header.setBackgroundResource(R.drawable.header_ativo);
			}

			ImageView mHeader_img_fotoPedestre = header.findViewById(R.id.header_img_fotoPedestre);
			carregaFoto(mHeader_img_fotoPedestre, sp, null, null, null);
			TextView mHeader_ttv_chaveAcesso = header.findViewById(R.id.header_ttv_chaveAcesso);
			// A missing key shows "---"; requireNonNull guards the upper-casing because getString
			// is annotated as nullable even when given a default.
			mHeader_ttv_chaveAcesso.setText(Objects.requireNonNull(sp.getString("ChaveAcesso", "---")).toUpperCase());
			TextView mHeader_ttv_nomePedestre = header.findViewById(R.id.header_ttv_nomePedestre);
			mHeader_ttv_nomePedestre.setText(Objects.requireNonNull(sp.getString("NomePedestre", "---")).toUpperCase());
			TextView mHeader_ttv_emailPedestre = header.findViewById(R.id.header_ttv_emailPedestre);
			mHeader_ttv_emailPedestre.setText(sp.getString("EmailPedestre", "---"));
		}
		catch (Exception e)
		{
			app.myPrintLog(TAG, getClass().getSimpleName(), "atualizaHeader", e.getMessage(),
					true, HomeActivity.this, false);
		}

	}

	/**
	 * Método que atualiza o status da última sincronização.
	 * <p>
	 * Sucesso, falha ou desatualizada (mais de um dia ou sem registro).
	 */
	public void atualizaStatusSincronizacao()
	{
		try
		{
			// The label gets the sincronizao_sucesso or sincronizao_falha color from the "sync"
			// flag when maisDeUmDia returns false for the stored data_hora, and orange otherwise,
			// including when "sync" was never stored.
			TextView mHome_ttv_sincronizacao = findViewById(R.id.home_ttv_sincronizacao);

			// Atualiza a data/hora da última sincronização.
			if(!maisDeUmDia(sp.getString("data_hora", "")) && sp.contains("sync"))
			{
				// The default true is never used here, since this branch is entered only when
				// "sync" is present.
				if (sp.getBoolean("sync", true))
				{
					mHome_ttv_sincronizacao.setBackgroundResource(R.color.sincronizao_sucesso);
					mHome_ttv_sincronizacao.setTextColor(ContextCompat.getColor(HomeActivity.this, android.R.color.white));
				}
				else
				{
					mHome_ttv_sincronizacao.setBackgroundResource(R.color.sincronizao_falha);
					mHome_ttv_sincronizacao.setTextColor(ContextCompat.getColor(HomeActivity.this, android.R.color.white));
				}
			}
			else
			{
				mHome_ttv_sincronizacao.setBackgroundResource(android.R.color.holo_orange_dark);
				mHome_ttv_sincronizacao.setTextColor(ContextCompat.getColor(HomeActivity.this, android.R.color.white));
			}

			// data_hora is split on the space into date and time, so a value in the form
			// dd/MM/yyyy HH:mm gives two parts; a value with no space leaves one element, and
			// reading index 1 throws into the catch, which logs it.
			String[] ultimaSincronizacaoDH = Objects.requireNonNull(sp.getString("data_hora", "")).split(" ");
			mHome_ttv_sincronizacao.setText(String.format("Última sincronização dia %s às %s", ultimaSincronizacaoDH[0], ultimaSincronizacaoDH[1]));
		}
		catch (Exception e)
		{
			app.myPrintLog(TAG, getClass().getSimpleName(), "atualizaStatusSincronizacao",
					e.getMessage(), true, HomeActivity.this, false);
		}
	}

	/**
	 * Método que intancia os elementos gráficos dessa activity.
	 */
	private void instanciaComponentes()
	{
		try
		{
			// Looked up after setContentView; onResume and the result callbacks depend on these
			// fields, and a lookup failure here is only logged.
			mBtnPonto = findViewById(R.id.home_btn_ponto);
			mBtnOcorrencia = findViewById(R.id.home_btn_ocorrencia);
			mViewUltMrcComp = findViewById(R.id.home_csl_UltMrcRegistrada);
			mTtvDataHora = findViewById(R.id.home_ttv_dataHora);
			mTtvUtc = findViewById(R.id.home_ttv_utc);
			mTtvOrigem = findViewById(R.id.home_ttv_origem);
			mTtvLocalizacao = findViewById(R.id.home_ttv_localizacao);
			mLayoutPrincipal = findViewById(R.id.home_lnl_fragmentHome);
		}
		catch (Exception ex)
		{
			app.myPrintLog(TAG, getClass().getSimpleName(), "instanciaComponentes",
					ex.getMessage(), true, HomeActivity.this, false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		//region Identifica o primeiro acesso e redireciona para o login caso ele seja o primeiro acesso.
		sp = getSharedPreferences("sharedPreferences_ipontomobile", MODE_PRIVATE);
		// The first-access check comes before any view setup, so finish() and return leave
		// toolbar, drawer and buttons uninitialised; onResume repeats the same check.
		if (sp.getBoolean("primeiroAcesso", true))
		{
			chamaActivityLogin(HomeActivity.this);
			finish();
			return;
		}
		//endregion

		setUpToolBar();
		// Runs after setUpToolBar because the drawer toggle is built from the toolbar field, and
		// before atualizaHeader, which reads the same nav_view.
		setUpNavDrawer();
		atualizaHeader();

		// Without a stored "sync" flag the sync label keeps its layout defaults.
		if(sp.contains("sync"))
		{
			atualizaStatusSincronizacao();
		}

		//Aplica a hora atual no TextView.
		TextView mHome_ttv_horas = findViewById(R.id.home_ttv_horas);
		// The Handler is created on the main thread, so the runnable runs on the UI thread and may
		// update the TextView directly.
		final Handler handler = new Handler();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				//Chama o método para atualizar a hora no TextView a cada 100 ms.
				atualizaHora(mHome_ttv_horas);
				// The runnable reposts itself on the main looper, so the clock is refreshed ten
				// times per second until the activity is destroyed.
				if (!isDestroyed())
					handler.postDelayed(this, 100);
			}
		});

		// Must run in onCreate because the onResume that follows uses mLayoutPrincipal and the
		// buttons; the drawer listener set earlier reads the buttons only on later clicks.
		instanciaComponentes();
	}

	/**
	 * Método que lida com a ação proveniente do clique no botão positivo da AlertDialog.
	 *
	 * @param alertDialogConfiguraPrxMrc - A AlertDialog referente, para que possa ser fechada.
	 * @param mEdt_horas - O EditText que contem o valor em horas para definir o agendamento da notificação da próxima marcação.
	 */
	@NonNull
	private View.OnClickListener eaPositiveButtonDialogProxMarcacao(@Nullable final AlertDialog alertDialogConfiguraPrxMrc, @NonNull final EditText mEdt_horas)
	{
		return v ->
		{
			// The Calendar starts at the current moment, so fields not set below, such as seconds
			// and milliseconds, keep their current values.
			final Calendar myCalendar = Calendar.getInstance();

			if (mEdt_horas.isEnabled())
			{
				// Time mode: an empty field counts as 1 hour, and other text goes to
				// Integer.parseInt. Example: at 14:00 with "2" the alarm is set for 15:55 after
				// the 5-minute lead.
				final String horas = !mEdt_horas.getText().toString().isEmpty() ? mEdt_horas.getText().toString() : "1";
				myCalendar.setTimeInMillis(System.currentTimeMillis());
				myCalendar.add(Calendar.HOUR, Integer.parseInt(horas));
				myCalendar.add(Calendar.MINUTE, -5); // Manda a notificação 5 minutos antes do tempo determinado.
			}
			else
			{
				final String dia = String.format(Locale.getDefault(), "%02d", dtpDia.getDayOfMonth());
				// DatePicker.getMonth is zero-based like Calendar.MONTH, so the value goes through
				// unchanged; the %02d padding is dropped again by parseInt.
				final String mes = String.format(Locale.getDefault(), "%02d", dtpDia.getMonth());
				final String ano = String.valueOf(dtpDia.getYear());

				String hora;
				String minuto;

				// getHour and getMinute exist from API 23; older devices use the deprecated
				// getCurrentHour and getCurrentMinute for the same values.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					hora = String.format(Locale.getDefault(), "%02d", tmpHora.getHour());
					minuto = String.format(Locale.getDefault(), "%02d", tmpHora.getMinute());
				}
				else
				{
					hora = String.format(Locale.getDefault(), "%02d", tmpHora.getCurrentHour());
					minuto = String.format(Locale.getDefault(), "%02d", tmpHora.getCurrentMinute());
				}

				myCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dia));
				myCalendar.set(Calendar.MONTH, Integer.parseInt(mes));
				myCalendar.set(Calendar.YEAR, Integer.parseInt(ano));
				myCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hora));
				// Calendar.getInstance is lenient, so a negative minute rolls back into the
				// previous hour: 08:02 gives minute -3, which resolves to 07:57.
				myCalendar.set(Calendar.MINUTE, Integer.parseInt(minuto) - 5); // Manda a notificação 5 minutos antes do tempo determinado.
			}

			// Formatted only for the log message; the alarm takes the raw milliseconds.
			String dataFormatada = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(myCalendar.getTimeInMillis()));
			app.myPrintLog(TAG, getClass().getSimpleName(), "eaPositiveButtonDialogProxMarcacao",
					"Próxima marcação agendada para: " + dataFormatada,
					true, HomeActivity.this, true);

			//Registra o alarme com as configurações prontas.
			MyReceiver.setAlarm(myCalendar.getTimeInMillis(), HomeActivity.this, 101, MyReceiver.ACTION_PRX_MARCACAO);
			// The dialog closes only here, after the alarm with request id 101 is registered,
			// because its positive button was built with a null listener.
			if(alertDialogConfiguraPrxMrc != null)
				alertDialogConfiguraPrxMrc.dismiss();
		};
	}

	/**
	 * Método que exibe o layout para configuração do agendamento da notificação da próxima marcação, se ela estiver habilitada.
	 */
	private void chamaConfiguraPrxMarcacao()
	{
		// Default true: the dialog shows unless config_swt_prxMarcComplementar was stored as
		// false.
		if(sp.getBoolean("config_swt_prxMarcComplementar", true))
		{
			View viewConfiguraPrxMarcacao = LayoutInflater.from(HomeActivity.this).inflate(R.layout.dialog_prox_marcacao, null);
			final EditText mEdt_horas = viewConfiguraPrxMarcacao.findViewById(R.id.custom_edt_horas);

			RadioGroup mRdg_tipo = viewConfiguraPrxMarcacao.findViewById(R.id.custom_rdg_tipo);
			// The radio group chooses which input is live, the hours field in time mode or the
			// pickers in day-hour mode; the positive listener then picks its branch from
			// mEdt_horas.isEnabled().
			mRdg_tipo.setOnCheckedChangeListener((group, checkedId) ->
			{
				switch (checkedId)
				{
					case R.id.custom_rdb_tempo:
						mEdt_horas.setEnabled(true);
						dtpDia.setEnabled(false);
						tmpHora.setEnabled(false);
						break;
					case R.id.custom_rdb_diaHora:
						mEdt_horas.setEnabled(false);
						dtpDia.setEnabled(true);
						tmpHora.setEnabled(true);
						break;
				}
			});

			// The pickers are assigned after the listener is attached; this order holds because
			// the listener fires only on a later user change.
			dtpDia = viewConfiguraPrxMarcacao.findViewById(R.id.custom_dtp_dia);
			dtpDia.setEnabled(false);
			dtpDia.setMinDate(System.currentTimeMillis() - 1000); // Torna a seleção a partir da data atual do aparelho.
			tmpHora = viewConfiguraPrxMarcacao.findViewById(R.id.custom_tmp_hora);
			tmpHora.setIs24HourView(true);
			tmpHora.setEnabled(false);

			// setCancelable(false) keeps back and outside taps from closing it. The null positive
			// listener still creates the button, and the code below attaches its own handler after
			// show(), since getButton returns the buttons only once the dialog is shown.
			AlertDialog alertDialogConfiguraPrxMrc = new AlertDialog.Builder(HomeActivity.this)
					.setView(viewConfiguraPrxMarcacao)
					.setCancelable(false)
					.setPositiveButton("CONFIRMAR", null)
					.setNegativeButton("CANCELAR", (dialog, which) ->
					{
						//Fecha a dialog e não executa ação nenhuma.
						dialog.cancel();
					})
					.show();

			Button mBtn_cancelar = alertDialogConfiguraPrxMrc.getButton(AlertDialog.BUTTON_NEGATIVE);
			try
			{
				// In night mode the buttons get explicit text colors; any exception while doing so
				// is ignored and leaves the default colors.
				int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
				if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES)
				{
					mBtn_cancelar.setTextColor(getResources().getColor(R.color.sincronizao_falha));
				}
			}
			catch (Exception ignore)
			{

			}

			Button mBtn_confirmar = alertDialogConfiguraPrxMrc.getButton(AlertDialog.BUTTON_POSITIVE);
			try
			{
				int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
				if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES)
				{
					mBtn_confirmar.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
				}
			}
			catch (Exception ignore)
			{

			}
			// Replaces the button's default click handling, so a click no longer closes the dialog
			// on its own and the dialog closes only from eaPositiveButtonDialogProxMarcacao.
			mBtn_confirmar.setOnClickListener(eaPositiveButtonDialogProxMarcacao(alertDialogConfiguraPrxMrc, mEdt_horas));
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// When the flag is set, the dialog opens and commit writes the flag back to false at once,
		// so the dialog shows only once for each time the flag is set.
		if(sp.getBoolean("veio_da_notificacao", false))
		{
			chamaConfiguraPrxMarcacao();

			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("veio_da_notificacao", false);
			editor.commit();
		}
	}

	/**
	 * Método que atualiza o último registro de apontamento na Home.
	 */
	public void atualizaUltimoApontamento()
	{
		try (ApontamentoDAO apontamentoDAO = new ApontamentoDAO(HomeActivity.this))
		{
			Apontamento apontamento = apontamentoDAO.pegaUltimoApontamento();
			// Only the latest apontamento is shown; with none stored, the card keeps its current
			// content. By Java precedence the failure test reads: no status code with a null or
			// empty dataSinc, or a status code other than 200 and 422. Example: "500" shows
			// failure, "422" success, and a null status with a filled dataSinc success.
			if(apontamento != null)
			{
				//Caso não tenha retorno do servidor ou tenha falha dif de [200,422] o layout mostra descrito como falha, caso contrário mostra como sucesso.
				if (apontamento.getStatusCode() == null && (apontamento.getDataSinc() == null || (apontamento.getDataSinc() != null && apontamento.getDataSinc().isEmpty())) || (apontamento.getStatusCode() != null && !apontamento.getStatusCode().equals("200")) && (apontamento.getStatusCode() != null && !apontamento.getStatusCode().equals("422")))
					mViewUltMrcComp.setBackgroundResource(R.drawable.round_corners_layout8_falha);
				else
					mViewUltMrcComp.setBackgroundResource(R.drawable.round_corners_layout8_sucesso);
				
				// Date and time are joined with a space before ajustaData3 reformats them.
				mTtvDataHora.setText(ajustaData3(apontamento.getDataPonto() + " " + apontamento.getHoraPonto()));
				mTtvUtc.setText(apontamento.getUtc());
				mTtvOrigem.setText(apontamento.getOrigem() != null ? String.format("via %s", app.setaOrigem(apontamento.getOrigem())) : "");
				// The address is shown unless it is null or the literal text "null"; then
				// arrumaCoordenadas formats the coordinates instead.
				mTtvLocalizacao.setText(apontamento.getEndereco() != null && !apontamento.getEndereco().equals("null") ? apontamento.getEndereco() : arrumaCoordenadas(apontamento.getCoordenadas()));
			}
		}
		catch (Exception e)
		{
			app.myPrintLog(TAG, getClass().getSimpleName(), "atualizaUltimoApontamento", e.getMessage(),
					true, HomeActivity.this, false);
		}
	}

	/**
	 * Método que verifica a liberação das marcações de ponto e ocorrência e altera os botões e os itens do menu de navegação.
	 */
	public void atualizaBotoesMarcacaoEMenus()
	{
		try (PedestreDAO pedestreDAO = new PedestreDAO(HomeActivity.this))
		{
			// With no pedestre row the method returns, and the buttons and menu keep their
			// previous state.
			Pedestre pedestre = pedestreDAO.pegaDadosDB("HomeActivity > atualizaBotoesMarcacaoEMenus");

			if(pedestre == null)
			{
				return;
			}

			// Flags are compared with "S" and "N". If neither permiteApp nor permiteOcorrencia is
			// "S", both buttons are disabled; otherwise controleOcorrencia "S" chooses among the
			// three branches below, and any other controleOcorrencia enables only ponto when
			// permiteApp is "S", and nothing when it is not.
			if ((pedestre.getPermiteApp() != null && pedestre.getPermiteApp().equals("S")) || (pedestre.getPermiteOcorrencia() != null && pedestre.getPermiteOcorrencia().equals("S")))
			{
				if (pedestre.getControleOcorrencia() != null && pedestre.getControleOcorrencia().equals("S"))
				{
					// Both flags "S" enable both buttons. A combination that matches none of the
					// three branches, such as permiteApp "S" with a permiteOcorrencia other than
					// "S", "N" or null, leaves the buttons unchanged.
					if (pedestre.getPermiteApp() != null && pedestre.getPermiteApp().equals("S") && pedestre.getPermiteOcorrencia() != null && pedestre.getPermiteOcorrencia().equals("S"))
					{
						mBtnPonto.setEnabled(true);
						mBtnPonto.setAlpha(1.0f);
						mBtnOcorrencia.setEnabled(true);
						mBtnOcorrencia.setAlpha(1.0f);
						// Drawer items follow the buttons so both entry points agree;
						// navigationView is null only before setUpNavDrawer has run.
						if (navigationView != null)
						{
							navigationView.getMenu().findItem(R.id.nav_ponto).setEnabled(true);
							navigationView.getMenu().findItem(R.id.nav_ocorrencia).setEnabled(true);
						}
					}
					else if (pedestre.getPermiteApp() != null && pedestre.getPermiteApp().equals("S") && (pedestre.getPermiteOcorrencia() == null || (pedestre.getPermiteOcorrencia() != null && pedestre.getPermiteOcorrencia().equals("N"))))
					{
						mBtnPonto.setEnabled(true);
						mBtnPonto.setAlpha(1.0f);
						mBtnOcorrencia.setEnabled(false);
						mBtnOcorrencia.setAlpha(.25f);
						if (navigationView != null)
						{
							navigationView.getMenu().findItem(R.id.nav_ponto).setEnabled(true);
							navigationView.getMenu().findItem(R.id.nav_ocorrencia).setEnabled(false);
						}
					}
					else if ((pedestre.getPermiteApp() == null || (pedestre.getPermiteApp() != null && pedestre.getPermiteApp().equals("N"))) && (pedestre.getPermiteOcorrencia() != null && pedestre.getPermiteOcorrencia().equals("S")))
					{
						// Only ocorrência is available, so tipo is preset to 1.
						tipo = 1;
						mBtnPonto.setEnabled(false);
						mBtnPonto.setAlpha(.25f);
						mBtnOcorrencia.setEnabled(true);
						mBtnOcorrencia.setAlpha(1.0f);
						if (navigationView != null)
						{
							navigationView.getMenu().findItem(R.id.nav_ponto).setEnabled(false);
							navigationView.getMenu().findItem(R.id.nav_ocorrencia).setEnabled(true);
						}
					}
				}
				else if ("S".equals(pedestre.getPermiteApp()))
				{
					mBtnPonto.setEnabled(true);
					mBtnPonto.setAlpha(1.0f);
					mBtnOcorrencia.setEnabled(false);
					mBtnOcorrencia.setAlpha(.25f);
					if (navigationView != null)
					{
						navigationView.getMenu().findItem(R.id.nav_ponto).setEnabled(true);
						navigationView.getMenu().findItem(R.id.nav_ocorrencia).setEnabled(false);
					}
				}
				else
				{
					mBtnPonto.setEnabled(false);
					mBtnPonto.setAlpha(.25f);
					mBtnOcorrencia.setEnabled(false);
					mBtnOcorrencia.setAlpha(.25f);
					if (navigationView != null)
					{
						navigationView.getMenu().findItem(R.id.nav_ponto).setEnabled(false);
						navigationView.getMenu().findItem(R.id.nav_ocorrencia).setEnabled(false);
					}
				}
			}
			else
			{
				mBtnPonto.setEnabled(false);
				mBtnPonto.setAlpha(.25f);
				mBtnOcorrencia.setEnabled(false);
				mBtnOcorrencia.setAlpha(.25f);
				if (navigationView != null)
				{
					navigationView.getMenu().findItem(R.id.nav_ponto).setEnabled(false);
					navigationView.getMenu().findItem(R.id.nav_ocorrencia).setEnabled(false);
				}
			}
		}
	}

	/**
	 * Returns true when more than four hours have passed since the stored sync time, both read to
	 * the minute with dd/MM/yyyy HH:mm. Example: stored 08:00 gives a limit of 12:00; at 12:00
	 * isAfter is false, at 12:01 true. An empty or unparseable value throws, is logged and yields
	 * false, so no automatic sync starts.
	 */
	private boolean precisaSinc(String data_hora_sinc_recuperada_preferences)
	{
		try
		{
			// Pega a data atual do sistema.
			String data_hora_atual = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date());
			
			DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm");
			LocalDateTime data_hora_final = formatter.parseLocalDateTime(data_hora_atual);
			LocalDateTime data_hora_inicial = formatter.parseLocalDateTime(data_hora_sinc_recuperada_preferences).plusHours(4); // Ajuste a margem de horas aqui.
			
			return data_hora_final.isAfter(data_hora_inicial);
		}
		catch (Exception e)
		{
			app.myPrintLog(TAG, getClass().getSimpleName(), "precisaSinc", e.getMessage(),
					true, HomeActivity.this, false);
		}
		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(sp.getBoolean("primeiroAcesso", true))
		{
			chamaActivityLogin(HomeActivity.this);
			finish();
			return;
		}

		// Automatic sync is skipped while app.sincronizando is set; this call passes false as its
		// last argument, where the menu's manual sync passes true.
		if (precisaSinc(sp.getString("data_hora", "")) && !app.sincronizando)
			new Sincroniza(HomeActivity.this, HomeActivity.this, sp.getString("ChaveAcesso", ""), sp.getString("CodPedestre", ""), false).sincronizaGeral(new Object());

		//region Aplica a Data por Extenso.
		try
		{
			LocalDate todayDate = LocalDate.now();
			String DiaExtenso = todayDate.toString(DateTimeFormat.forPattern("EEEE, dd")); // Extraí o dia da semana e o dia do mês. Ex.: sábado, 02.

			String primeiraLetra = String.valueOf(DiaExtenso.charAt(0)).toUpperCase(); // Extraí a primeira letra da saída LocalDate e seta para Maiúscula.
			DiaExtenso = DiaExtenso.replace(DiaExtenso.charAt(0), primeiraLetra.charAt(0));
			String ano = todayDate.toString(DateTimeFormat.forPattern("yyyy")); // Extraí o ano. (yyyy)

			TextView mHome_ttv_dataExt = mLayoutPrincipal.findViewById(R.id.home_ttv_dataExt);

			// For language "en" the month comes before weekday and day in the data_extenso format;
			// for any other language weekday and day come first.
			mHome_ttv_dataExt.setText(Locale.getDefault().getLanguage().equals("en") ?
									String.format(getString(R.string.data_extenso), retornaMesExtenso(todayDate.getMonthOfYear()), DiaExtenso, ano) :
									String.format(getString(R.string.data_extenso), DiaExtenso, retornaMesExtenso(todayDate.getMonthOfYear()), ano));
		}
		catch (Exception e)
		{
			app.myPrintLog(TAG, getClass().getSimpleName(), "onResume > LocalDate", e.getMessage(),
					true, HomeActivity.this, false);
		}
		//endregion

		atualizaUltimoApontamento();
		// Both refreshes run on every resume, so the card and buttons reflect marks and permission
		// changes made while another screen was open.
		atualizaBotoesMarcacaoEMenus();
	}

	/**
	 * Used for ponto. The daily-quantity check runs first with the limit pegaQtdPermitida gives
	 * for the current network state; online the flow goes on at once, offline it also counts
	 * unsynchronized apontamentos and checks them against the offline limit. When a check fails,
	 * nothing is launched here.
	 */
	private void validaMarcacao()
	{
		boolean redeDisponivel = AndroidUtils.isNetworkAvailable(this);
		if (quantidadeMarcacoesDiariasEstaOk(this, pegaQtdPermitida(this,redeDisponivel,true)))
		{
			if (redeDisponivel) // Conectado em uma rede.
			{
				chamaMrcComplementarOuValidacaoFacial();
			}
			else // Não conectado em uma rede.
			{
				try (ApontamentoDAO apontamentoDAO = new ApontamentoDAO(HomeActivity.this))
				{
					int qtd = apontamentoDAO.pegaApontamentosNaoSicronizados(this,false,true).size();
					if (quantidadeDeMarcacoesOfflineEstaOK(qtd,this, pegaQtdPermitida(this,false,false)))
					{
						chamaMrcComplementarOuValidacaoFacial();
					}
				}
			}
		}
	}

	/**
	 * Método que define qual tela será chamada da activity Home, Ponto ou Ocorrência.
	 * O tipo é de acordo com o botão usado para chamada da activity de MrcComplementar.
	 *
	 * @param v - A view que foi clicada..
	 */
	public void defineSeEhPontoOuOcorrencia(View v)
	{
		try
		{
			// The view tag must parse to an int: 0 goes through validaMarcacao, and any other
			// value launches directly. A missing or non-numeric tag lands in the catch, which logs
			// and falls back to validaMarcacao with tipo unchanged.
			tipo = Integer.parseInt(v.getTag().toString());
			if(tipo == 0)
			{
				validaMarcacao();
			}
			else
			{
				chamaMrcComplementarOuValidacaoFacial();
			}
		}
		catch (Exception e)
		{
			app.myPrintLog(TAG, getClass().getSimpleName(), "decideSeEhPontoOuOcorrencia",
					e.getMessage(), true, HomeActivity.this, false);
			validaMarcacao();
		}
	}

	public void registrarApontamento(View v)
	{
		// The tapped button's kind is kept before any consent or permission step, which may end
		// this call and go on later in onRequestPermissionsResult.
		tipo = Integer.parseInt(v.getTag().toString());

		// Checked before consent and permissions: when RootUtil reports developer mode or a rooted
		// device, only a toast is shown.
		if (RootUtil.isDevMode(this) || RootUtil.isDeviceRooted())
		{
			exibeToast("Modo ROOT ou DESENVOLVEDOR ativo!\n\nUso não permitido nesses modos de operação.", null);
			return;
		}

		try (SegurancaDAO segurancaDAO = new SegurancaDAO(this))
		{
			// Without stored GEO consent the consent dialog opens with the tapped view, and this
			// call stops here.
			if (!segurancaDAO.concordou(sp.getString("CodPedestre", ""), CONSENTIMENTO.GEO))
			{
				exibeDialogParaConsentir(v, CONSENTIMENTO.GEO, this, this);
				return;
			}
		}
		
		
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
			{
				// Request code 30 ties this location request to its branch in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						30);
			}
			else
			{
				//Neste ponto significa que o usuário marcou a opção "não pedir novamente", então não será possivel mostrar a dialog de seleção das permissões novamente.
				chamaAcaoRequestNegado(HomeActivity.this);
			}
			return;
		}
		else
		{
			// With location already granted, the flow goes on directly.
			defineSeEhPontoOuOcorrencia(v);
		}
	}

	/**
	 * Método que chama a activity de marcação complementar ou a de validação facial, de acordo com app.decideQualTela().
	 */
	public void chamaMrcComplementarOuValidacaoFacial()
	{
		// A decideQualTela value of 0 selects the complementary-marking screen; any other value
		// selects facial validation, which also needs FACE consent and camera permission.
		if (app.decideQualTela() == 0)
		{
			Intent intent = new Intent(HomeActivity.this, MrcComplementarActivity.class);
			intent.putExtra("tipo", tipo);
			resultLauncherMrcComplementar.launch(intent);
		}
		else
		{
			try (SegurancaDAO segurancaDAO = new SegurancaDAO(this))
			{
				if (!segurancaDAO.concordou(sp.getString("CodPedestre", ""), CONSENTIMENTO.FACE))
				{
					// The FACE consent dialog gets a null view, unlike the GEO one in
					// registrarApontamento.
					exibeDialogParaConsentir(null, CONSENTIMENTO.FACE, this, this);
					return;
				}
			}
            
            //Validação por permissão do uso da câmera do dispositivo.
			if (ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			{
				// Request code 20: onRequestPermissionsResult calls this method again once the
				// camera is granted.
				ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.CAMERA}, 20);
				return;
			}
			else
			{
				Intent intent = new Intent(HomeActivity.this, FacialActivity.class);
				intent.putExtra("tipo", tipo);
				resultLauncherFacial.launch(intent);
			}
		}
	}

	/**
	 * Launchers are created as field initializers, which meets the androidx rule that
	 * registerForActivityResult be called before the activity is started.
	 */
	ActivityResultLauncher<Intent> resultLauncherMrcComplementar = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result ->
	{
		// Any result code other than 101 and 102 deletes the photo stored in the app's Pictures
		// directory under ID_APONTAMENTO plus ".jpg".
		if (result.getResultCode() != 101 && result.getResultCode() != 102)
		{
			try
			{
				String diretorio = String.valueOf(getBaseContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
				File fileImg = new File(diretorio + "/" + app.ID_APONTAMENTO + ".jpg");
				if (fileImg.exists())
				{
					if (fileImg.delete())
						Log.d(TAG, fileImg.getName());
				}
			}
			catch (Exception e)
			{
				app.myPrintLog(TAG, getClass().getSimpleName(), "resultLauncherMrcComplementar", e.getMessage(),
						true, HomeActivity.this, false);
			}
		}
		else if (result.getResultCode() == 101 || (app.MY_REQUEST_FACIAL == 200
				&& app.MY_RESULT_FACIAL == 202))// Caso sem sinal.
		{
			// Reached for code 101, or for 102 when the facial fields hold 200 and 202; it opens
			// the next-marking dialog.
			chamaConfiguraPrxMarcacao();
		}
		// Shared state is cleared after every result, so the next tap starts with tipo -1 and an
		// empty ID_APONTAMENTO.
		app.MY_REQUEST_FACIAL = 0;
		app.MY_RESULT_FACIAL = 0;
		tipo = -1;
		app.ID_APONTAMENTO = "";
	});

	/**
	 * Unlike the complementary launcher, photo deletion here depends on app.MY_RESULT_FACIAL being
	 * 201, not on the activity result code; the next-marking dialog still follows code 101 or the
	 * 200/202 pair.
	 */
	ActivityResultLauncher<Intent> resultLauncherFacial = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result ->
	{
		// Trecho de code que faz a verificação do MyResult.
		if (app.MY_RESULT_FACIAL == 201)
		{
			try
			{
				String diretorio = String.valueOf(getBaseContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
				File fileImg = new File(diretorio + "/" + app.ID_APONTAMENTO + ".jpg");
				if (fileImg.exists())
				{
					if (fileImg.delete())
						Log.d(TAG, fileImg.getName());
				}

			}
			catch (Exception e)
			{
				app.myPrintLog(TAG, getClass().getSimpleName(), "resultLauncherMrcComplementar", e.getMessage(),
						true, HomeActivity.this, false);
			}
		}
		else if (result.getResultCode() == 101 || (app.MY_REQUEST_FACIAL == 200
				&& app.MY_RESULT_FACIAL == 202) )// Caso sem sinal.
		{
			chamaConfiguraPrxMarcacao();
		}

		app.MY_REQUEST_FACIAL = 0;
		app.MY_RESULT_FACIAL = 0;
		tipo = -1;
		app.ID_APONTAMENTO = "";
	});

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 30)
		{
			// Only the first grant result is read because each request asks for one permission; a
			// denial ends the flow with no message.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				// Location was just granted, so GEO consent is recorded and the flow goes on with
				// the tipo of the tapped button: a ponto passes the quantity checks first.
				consentiuComOsTermos(HomeActivity.this, CONSENTIMENTO.GEO);
				if (tipo == 0)
					validaMarcacao();
				else
					chamaMrcComplementarOuValidacaoFacial();
			}
		}
		else if (requestCode == 20)
		{
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				// FACE consent is recorded and the launch retried; the camera check now passes and
				// FacialActivity starts.
				consentiuComOsTermos(HomeActivity.this, CONSENTIMENTO.FACE);
				chamaMrcComplementarOuValidacaoFacial();
			}
		}
	}

	/**
	 * Método que faz a aplicação do tollbar dessa activity.
	 */
	protected void setUpToolBar()
	{
		this.toolbar = findViewById(R.id.toolbar);
		// Without a toolbar the action bar stays unset, and setUpNavDrawer then receives a null
		// toolbar field.
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);
		}
	}

	@Override
	public void onBackPressed()
	{
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		// Back closes an open drawer first; default back handling runs only when the drawer is
		// closed.
		if ((drawer != null) && drawer.isDrawerOpen(GravityCompat.START))
		{
			drawer.closeDrawer(GravityCompat.START);
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	}

	/**
	 * Método que lida com a ação proveniente do clique no botão positivo da AlertDialog de Sincronização.
	 * 
	 * 
	 * @param alertDialogConfirmacao - A AlertDialog referente.
	 */
	@NonNull
	private View.OnClickListener eaPositiveButtonConfirmacaoDialog(@Nullable final AlertDialog alertDialogConfirmacao)
	{
		return v ->
		{
			// Dispara a ação da sincronização caso o usuário queria prosseguir.
			if(alertDialogConfirmacao != null)
				alertDialogConfirmacao.dismiss();
			// The dialog is dismissed before the sync starts; this manual run passes true, where
			// the automatic call in onResume passes false.
			new Sincroniza(HomeActivity.this,HomeActivity.this, sp.getString("ChaveAcesso", ""),sp.getString("CodPedestre", ""),true).sincronizaGeral(new Object());
		};
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == R.id.menu_main_configuracoes)
		{
			startActivity(new Intent(HomeActivity.this, ConfiguracoesActivity.class));
		}
		else if (id == R.id.menu_main_sincronizar)
		{
			// "NÃO" keeps default handling, which dismisses; "SIM" gets its listener after show(),
			// so the dialog closes from eaPositiveButtonConfirmacaoDialog.
			AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this)
					.setTitle("Confirmação")
					.setMessage("Este pode ser um processo demorado." +
							"\n\nRealmente deseja fazer a sincronização dos dados agora?")
					.setPositiveButton("SIM", null)
					.setNegativeButton("NÃO", null)
					.show();

			Button mBtn_nao = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			try
			{
				int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
				if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES)
				{
					mBtn_nao.setTextColor(getResources().getColor(R.color.sincronizao_falha));
				}
			}
			catch (Exception ignore)
			{

			}

			Button mBtn_sim = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			try
			{
				int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
				if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES)
				{
					mBtn_sim.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
				}
			}
			catch (Exception ignore)
			{

			}
			mBtn_sim.setOnClickListener(eaPositiveButtonConfirmacaoDialog(alertDialog));
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Método que faz a aplicação do NavDrawer dessa activity.
	 */
	protected void setUpNavDrawer()
	{
		drawer = findViewById(R.id.drawer_layout);
		// The toggle links the toolbar's navigation icon to the drawer; syncState draws the icon
		// for the drawer's current state.
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(menuItem ->
		{
			int id = menuItem.getItemId();
			if (id == R.id.nav_ponto)
			{
				// Ponto and Ocorrência entries reuse the buttons' click handling, so the drawer
				// path runs the same checks as a tap on the screen.
				mBtnPonto.performClick();
			}
			else if (id == R.id.nav_ocorrencia)
			{
				mBtnOcorrencia.performClick();
			}
			else if (id == R.id.nav_apnRegistrados)
			{
				startActivity(new Intent(HomeActivity.this, MrcRegistradasActivity.class));
			}
			else if (id == R.id.nav_ddsPessoais)
			{
				startActivity(new Intent(HomeActivity.this, PerfilActivity.class));
			}
			else if (id == R.id.nav_configuraces)
			{
				startActivity(new Intent(HomeActivity.this, ConfiguracoesActivity.class));
			}
			else if (id == R.id.nav_politicaPrivacidade)
			{
				startActivity(new Intent(HomeActivity.this, PoliticaPrivacidadeActivity.class));
			}
			else if (id == R.id.nav_sobre)
			{
				startActivity(new Intent(HomeActivity.this, SobreActivity.class));
			}
			else if (id == R.id.nav_sair)
			{
				// Logoff runs before the login screen opens, and this activity is finished.
				executaProcessoDeLogoff(HomeActivity.this, this, sp, true);
			}

			// Every selection closes the drawer, and returning true marks the item as handled.
			DrawerLayout drawer = findViewById(R.id.drawer_layout);
			drawer.closeDrawer(GravityCompat.START);
			return true;
		});
	}
}
