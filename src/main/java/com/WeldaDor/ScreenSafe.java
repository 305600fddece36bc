/*
 * Collects two passwords of 8 to 10 characters and Base64-encodes each. It keeps the encoded
 * values on the ThisAPP application object, writes them into the contacts table, then opens
 * MainActivity and closes itself. The window is marked FLAG_SECURE, so its contents are excluded
 * from screenshots and non-secure displays. The save runs only from the button tap routed through
 * onClick.
 */
package com.WeldaDor;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.OuterNet.BTMeshChat.R;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class ScreenSafe extends AppCompatActivity implements View.OnClickListener{


    //main data
    private Button mSavePasswords;
    private EditText goodPassword;
    private EditText badPassword;

    //data helper
    private DBHelper dBhelper;

    private ThisAPP thisAPP;

    @Override
    public void onClick(View  v){


       // Matches the same id that initView gives the save button.
       if(v.getId() == R.id.rs1595922102358){
           mSavePasswordsDo();
        }







    }



     /**
      * Validates in a fixed order (good below 8, good above 10, bad below 8, bad above 10) and
      * stops at the first failure with its own toast, so a 7-character good password reports only
      * that error. Lengths count UTF-16 chars, not bytes.
      */
     private void mSavePasswordsDo(){

         if(goodPassword.getText().toString().length()<8){
             Toast.makeText(this, R.string.rs1595919248175, Toast.LENGTH_SHORT).show();
             return;
         }//end

         if(goodPassword.getText().toString().length()>10){
             Toast.makeText(this, R.string.rs1595919249224, Toast.LENGTH_SHORT).show();
             return;
         }//end

         if(badPassword.getText().toString().length()<8){
             Toast.makeText(this, R.string.rs1595919251332, Toast.LENGTH_SHORT).show();
             return;
         }//end

         if(badPassword.getText().toString().length()>10){
             Toast.makeText(this, R.string.rs1595919252433, Toast.LENGTH_SHORT).show();
             return;
         }//end

         // NO_WRAP keeps each encoded value on one line with no trailing newline; getBytes uses
         // the platform default charset.
         String goodPwd = Base64.encodeToString(goodPassword.getText().toString().getBytes(),Base64.NO_WRAP );
         String badPwd = Base64.encodeToString(badPassword.getText().toString().getBytes(),Base64.NO_WRAP );
         // Holds the encoded values on the shared ThisAPP instance, which outlives this activity.
         thisAPP.goodPassword = goodPwd;
         thisAPP.badPassword = badPwd;

         //store in db
         // 获取数据库的读权限
         dBhelper = DBHelper.getInstance(ScreenSafe.this);
         SQLiteDatabase dbRead = dBhelper.getReadableDatabase();//获得数据库实例

         // Writes both values into every contacts row whose contact02 is not empty. Rows where
         // contact02 is empty or NULL are left unchanged, because in SQLite NULL != '' does not
         // evaluate to true.
         dbRead.execSQL("update contacts set  contact09 = '"+goodPwd+"', contact11 = '"+badPwd+"' where contact02  != ''");

         Toast.makeText(this, R.string.rs1595919253477, Toast.LENGTH_SHORT).show();
         start2MainActivity();


     }



    private String encryptPassword(String value, String keyValue) {
        try {
            DESKeySpec desKey = new DESKeySpec(keyValue.getBytes(StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(desKey);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, securekey);
            return Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
        } catch (Exception e) {
            return value;
        }
    }

    private String decryptPassword(String encryptPassword, String keyValue) {
        try {
            DESKeySpec desKey = new DESKeySpec(keyValue.getBytes(StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(desKey);
            byte[] result = Base64.decode(encryptPassword, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, securekey);
            result = cipher.doFinal(result);
            return new String (result);
        } catch (Exception e) {
            return encryptPassword;
        }
    }








    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rs1622901307138);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The cast requires the manifest's application class to be ThisAPP; otherwise a
        // ClassCastException is thrown here.
        thisAPP = (ThisAPP) this.getApplication();

        initView();

        // Here is where we stop the screen from being captured
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }





    //initial the view of all elements
    private void initView(){

        //##################################开始初始化按键部分#########################################
        goodPassword = findViewById(R.id.rs1595922093706);
        badPassword = findViewById(R.id.rs1595922099867);
        // The button's taps go to this activity's onClick, which dispatches on its id.
        mSavePasswords = findViewById(R.id.rs1595922102358);



        //##################################结束初始化按键部分#########################################


        mSavePasswords.setOnClickListener(this);



    }//initial the view of all elements


    /**
     * Calls finish after startActivity, so Back from MainActivity does not return to this screen.
     */
    private void start2MainActivity(){

        Intent mainIntent = new Intent();
        mainIntent.setClass(ScreenSafe.this, MainActivity.class);
        startActivity(mainIntent);
        finish();
    }



}
