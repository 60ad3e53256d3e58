package br.com.cyrivel.ipontomobile.helper;

import android.content.Context;

import br.com.cyrivel.ipontomobile.activities.BaseActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SenhaHelper extends BaseActivity {

    Context mContext;

    public SenhaHelper(Context context){
        this.mContext = context;
    }

    /**
     * Returns 0 when both checks pass. Returns 102 when novaSenha fails validaSenha, with no
     * toast. Returns 103 after a toast when the confirmation differs. Strength is checked first,
     * so a weak password never reaches the confirmation check.
     */
    public int validaTrocaDaSenha(String novaSenha, String novaSenhaConf){
        if (!validaSenha(novaSenha))
            return 102;

        if (!novaSenha.equals(novaSenhaConf)) {
            exibeToast("Confirmação inválida!\n\nPor favor, confira a nova senha e tente novamente.", mContext);
            return 103;
        }
        return 0;
    }

    /**
     *
     *
     * 1 digito de 0 -9;
     * 1 digito de alta letra A-Z;
     * 1 digito de baixa letra a-z;
     * 1 digito de caractere especial ?!@#$%*\\=+\\-\\.
     * mínimo 6 e máximo 20
     *
     * "^" #começo da linha
     * (?=.[0-9]) # deve conter ao menos 1 digito de 0 -9
     * (?=.[A-Z]) # deve conter ao menos 1 digito de alta letra A-Z
     * (?=.[a-z]) # deve conter ao menos 1 digito de baixa letra a-z
     * (?=.[?!@#$%\\=+\\-\\.]) # deve conter ao menos 1 digito de caractere especial ?!@#$%*\\=+\\-\\.
     * .{6,20} #deve possuir 6 caracteres ou mais e no máximo 20
     * $ #fim daleitura
     *
     */
    public boolean validaSenha(String pwd) {
        // A null pwd makes matcher throw, so it ends in the catch and counts as invalid.
        try {
            // Each lookahead uses .*, so the required character can sit anywhere in the string.
            // For example, "Abc12!" (6 chars) matches, while "abc12!" fails because it has no
            // uppercase letter.
            Pattern p = Pattern.compile("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[\\?!@#$%*\\=+\\-\\.]).{6,20}$");
            Matcher m = p.matcher(pwd);

            return m.matches();
        } catch (Exception e) {
            app.myPrintLog(TAG, this.getClass().getSimpleName(), "validaSenha", e.getMessage(), true, mContext, false);

            return false;
        }
    }
}
