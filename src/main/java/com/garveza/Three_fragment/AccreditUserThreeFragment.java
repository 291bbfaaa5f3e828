/*
 * Builds a time-limited unlock grant for the lock named by the blueName argument, for a person
 * given by name and phone. The grant button checks the form and the lock's user count, shows the
 * dialog and calls AccreditMa. After 500 ms it encrypts one string built from the lock, a stored
 * phone number, the times, a slot number and the use count into lockData, and records the user.
 * After 600 ms it draws lockData as a QR code. The dialog buttons then send lockData by SMS or
 * copy it to the clipboard. initView must run before initData and any click, since it binds the
 * views they use.
 */
package com.garveza.Three_fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.garveza.fragment.BaseFragment;
import com.garveza.scanner.EncodingHandler;
import com.garveza.two.R;
import com.garveza.utils.DateTimePickDialogUtil;
import com.garveza.utils.ToastUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AccreditUserThreeFragment extends BaseFragment implements View.OnClickListener {
    @ViewInject(R.id.ll_accredit_user_current)
    private LinearLayout ll_accredit_user_current;
    @ViewInject(R.id.ll_accredit_user_upto)
    private LinearLayout ll_accredit_user_upto;
    @ViewInject(R.id.tv_accredit_user_current)
    private TextView tv_accredit_user_current;
    @ViewInject(R.id.tv_accredit_user_upto)
    private TextView tv_accredit_user_upto;
    @ViewInject(R.id.iv_accredit_user_tongxunlu)
    private ImageView iv_accredit_user_tongxunlu;
    @ViewInject(R.id.et_accredit_user_name)
    private EditText et_accredit_user_name;
    @ViewInject(R.id.et_accredit_user_phone)
    private EditText et_accredit_user_phone;
    @ViewInject(R.id.et_accredit_user_cishu)
    private EditText et_accredit_user_cishu;
    @ViewInject(R.id.tv_accredit_user_accredit)
    private TextView tv_accredit_user_accredit;
    /**
     * Set on each grant press to nine characters, from index 3, of utilsDecode's text for the
     * current time; it becomes part of the encrypted string.
     */
    private String currentTime;
    /**
     * stopTime and startTime hold the converted picker times with "00" seconds appended.
     */
    private String stopTime;
    private String startTime;
    private String blueName;
    /**
     * Index into listBlueInstructions, from the position argument; AccreditMa takes characters 10
     * to 17 of that entry.
     */
    private int position;
    private List<String> listBlueInstructions;
    private String phone;
    private String name;
    private String lockData;
    /**
     * Number of users already granted on this lock, read from db on each grant press; it is the
     * next grant's slot number and grows only after a successful encryption.
     */
    private int oldGeshu;
    /**
     * Created in initData; both AccreditMa posts go to this handler, so they run in order of their
     * delays.
     */
    private Handler handler;

    @Override
    public void onClick(View view) {
        // One listener serves the form and the dialog buttons; the share buttons all send
        // lockData, which only has a value after a grant has been built.
        switch (view.getId()) {

            case R.id.iv_accredit_user_tongxunlu:
                // Request code 0; onActivityResult does not check it, so any OK result is read as
                // a picked contact.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, 0);
                break;
            case R.id.ll_accredit_user_current:
                // The picker starts from the text now shown and writes the chosen time back into
                // the same TextView.
                DateTimePickDialogUtil datepicktimedialog1=new DateTimePickDialogUtil(mainActivity, tv_accredit_user_current.getText().toString());
                datepicktimedialog1.dateTimePicKDialog(tv_accredit_user_current);
                break;

            case R.id.ll_accredit_user_upto:
                DateTimePickDialogUtil datepicktimedialog=new DateTimePickDialogUtil(mainActivity, tv_accredit_user_upto.getText().toString());
                datepicktimedialog.dateTimePicKDialog(tv_accredit_user_upto);

                break;
            case R.id.tv_accredit_user_accredit:
                currentTime = utilsDecode.getTimeStringWithTime(System.currentTimeMillis()).substring(3, 12);
                phone = et_accredit_user_phone.getText().toString().trim();
                name = et_accredit_user_name.getText().toString().trim();
                // Checks run in this order and stop at the first failure; only the length is
                // checked, so any 11 characters pass.
                if (phone.length() != 11) {
                    ToastUtils.show(mainActivity, "请输入正确手机号");
                    return;
                }
                if (name.length() == 0) {
                    ToastUtils.show(mainActivity, "授权名字不能为空");
                    return;
                }
                // getCishu returns null when the count is empty or longer than four characters.
                if (getCishu(et_accredit_user_cishu.getText().toString().trim()) == null) {
                    ToastUtils.show(mainActivity, "请输入开锁次数");
                    return;
                }
              oldGeshu = db.getgeshuByUserBle(blueName);
                // Slot numbers 0 to 112 pass, so ID1 in AccreditMa always fits three digits; a
                // stored count of 113 blocks further grants.
                if (oldGeshu > 112) {
                    ToastUtils.show(mainActivity, "授权用户已达到上限");
                    return;
                }

                // The pickers show minutes only, so "00" seconds are appended before conversion; a
                // start equal to the stop is rejected too.
                startTime = utilsDecode.getTimeString(tv_accredit_user_current.getText().toString() + "00");
                stopTime = utilsDecode.getTimeString(tv_accredit_user_upto.getText().toString() + "00");
                if (utilsDecode.getTimeWithString(startTime) >= utilsDecode.getTimeWithString(stopTime)) {
                    ToastUtils.show(mainActivity, "授权时间填写有误请查看");
                    return;
                }

                ll_dialog_accredit_user.setVisibility(View.VISIBLE);
                pop_canvers.setVisibility(View.VISIBLE);
                // A lock missing from db's list is first added with addId(1, blueName); AccreditMa
                // runs in both branches.
                List<String> listBle = db.queryble();
                if (listBle.contains(blueName)) {
                    AccreditMa();
                }else{
                    db.addId(1, blueName);
                    AccreditMa();
                }
                break;
            case R.id.tv_dialog_accredit_back:
                ll_dialog_accredit_user.setVisibility(View.GONE);
                pop_canvers.setVisibility(View.GONE);

                break;
            case R.id.iv_dialog_accredit_duanxin:
                // phone here is the field set by the last grant press, not the form's current
                // text.
                if (phone.length() != 11) {
                    ToastUtils.show(mainActivity, "请输入正确手机号");
                    return;
                }
                Uri smsUri = Uri.parse("smsto:" + phone);
                Intent intentSms = new Intent(android.content.Intent.ACTION_SENDTO, smsUri);
                // sms_body fills in lockData as the message; the user still sends it from the SMS
                // app.
                intentSms.putExtra("sms_body", lockData);
                startActivity(intentSms);
                break;
            case R.id.iv_dialog_accredit_weixin:
                // lockData is copied before the other app opens so it can be pasted there; if that
                // app is absent only the toast shows, and the copy stays.
                ClipboardManager cm = (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(lockData);
                try {
                    Intent gintent = new Intent(Intent.ACTION_MAIN);
                    ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                    gintent.addCategory(Intent.CATEGORY_LAUNCHER);
                    gintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    gintent.setComponent(cmp);
                    startActivity(gintent);
                } catch (ActivityNotFoundException e) {
                    ToastUtils.show(mainActivity, "检查到您手机没有安装微信，请安装后使用该功能");
                }
                break;
            case R.id.iv_dialog_accredit_qq:
                ClipboardManager cm2 = (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                cm2.setText(lockData);
                try {
                    // With no launch intent for the package the call gives null, and any exception
                    // from starting it leads to the toast.
                    Intent qqinent = mainActivity.getPackageManager().getLaunchIntentForPackage("com.tencent.mobileqq");
                    startActivity(qqinent);
                } catch (Exception e) {
                    ToastUtils.show(mainActivity, "检查到您手机没有安装QQ，请安装后使用该功能");
                }
                break;
            //复制到剪切板
            case R.id.iv_dialog_accredit_fuzhi:
                ClipboardManager cm3 = (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                cm3.setText(lockData);
                ToastUtils.show(mainActivity, "复制成功，可以发给朋友们了。");
                break;
        }
    }

    @Override
    public View initView() {
        View view = View.inflate(mContext, R.layout.fragment_three_accredit_user, null);
        // Binds the @ViewInject fields from the inflated layout, so it must come before the
        // listener calls below; views not declared here, such as the dialog buttons, come from
        // BaseFragment.
        ViewUtils.inject(this, view);
        iv_back.setVisibility(View.VISIBLE);
        iv_refresh.setVisibility(View.GONE);
        tv_head.setText("远程/面对面授权");
        iv_accredit_user_tongxunlu.setOnClickListener(this);
        ll_accredit_user_current.setOnClickListener(this);
        ll_accredit_user_upto.setOnClickListener(this);
        tv_accredit_user_accredit.setOnClickListener(this);
        tv_dialog_accredit_back.setOnClickListener(this);
        iv_dialog_accredit_duanxin.setOnClickListener(this);
        iv_dialog_accredit_weixin.setOnClickListener(this);
        iv_dialog_accredit_qq.setOnClickListener(this);
        iv_dialog_accredit_fuzhi.setOnClickListener(this);
        return view;
    }

    @Override
    public void initData() {
        Bundle bundle = getArguments();
        // With no arguments bundle is null and this line throws.
        blueName = bundle.getString("blueName");
        position = bundle.getInt("position");
        // Loaded once here; AccreditMa reads the entry at position from this list.
        listBlueInstructions = db.query();
        handler = new Handler();
        // The default range runs from now to exactly 24 hours later.
        tv_accredit_user_current.setText(getCurrentTime());
        tv_accredit_user_upto.setText(getUptoTime());
        et_accredit_user_cishu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Each touch clears the use count so a new one can be typed; returning false lets
                // the EditText still handle the touch for focus and cursor.
                et_accredit_user_cishu.setText("");
                return false;
            }
        });

    }

    //获取手机通讯录名字号码
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves both fields unchanged.
        if (resultCode == Activity.RESULT_OK) {
            ContentResolver reContentResolverol = mainActivity.getContentResolver();
            Uri contactData = data.getData();
            // The first row of the picked contact gives the display name and the _ID used to find
            // its numbers.
            Cursor cursor = mainActivity.managedQuery(contactData, null, null, null, null);
            cursor.moveToFirst();
            String username = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            // 获得联系人ID
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            // 获得电话号码，条件为电话号码的CONTACT_ID等于contactId
            Cursor phone = reContentResolverol.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
            // Each number of the contact is written in turn, so the last row wins; a contact with
            // no numbers leaves both fields unchanged, name included.
            while (phone.moveToNext()) {
                // Spaces are removed, so "123 4567 8901" becomes "12345678901", 11 characters,
                // which passes the grant check.
                String usernumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll(" ", "");

                et_accredit_user_phone.setText(usernumber);
                et_accredit_user_name.setText(username);

            }
            phone.close();
        }
    }


    //获取当前时间
    private String getCurrentTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        Date curDate = new Date(System.currentTimeMillis());
        String currentTime = formatter.format(curDate);
        return currentTime;
    }

    //获取当前时间向后一天
    private String getUptoTime() {
        long nowTimeL = System.currentTimeMillis();
        // 24*60*60*1000 is 86,400,000 ms, which fits in int before it is added to the long.
        long addTimeL = nowTimeL + 24 * 60 * 60 * 1000;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        Date curDate = new Date(addTimeL);
        String uptoTime = formatter.format(curDate);
        return uptoTime;
    }

    //使用次数补零为四位
    private String getCishu(String trim) {
        String cishu = null;
        // Pads by length alone: "7" gives "0007", "25" gives "0025", "1234" stays as it is; empty
        // or five-character input gives null.
        switch (trim.length()) {
            case 1:
                cishu = "000" + trim;
                break;
            case 2:
                cishu = "00" + trim;
                break;
            case 3:
                cishu = "0" + trim;
                break;
            case 4:
                cishu = trim;
                break;
        }
        return cishu;
    }

    private void AccreditMa() {

        final String ciShus = et_accredit_user_cishu.getText().toString().trim();
        final String iDma = listBlueInstructions.get(position).substring(10, 18);
        // Characters 1 to 10 of the stored phoneNumbers value; if that value is missing, substring
        // is called on null and throws.
        final String phone2 = sp.getString("phoneNumbers", null).substring(1, 11);
        // Computed now, so later edits to the form do not change this grant; onClick already
        // checked that it is not null.
        final String cishu = getCishu(ciShus);

        // 保存授权信息到数据库
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Pads the slot to three digits: 7 becomes "007", 45 becomes "045", 112 stays
                // "112".
                String ID1 = null;
                if (("" + oldGeshu).length() == 1) {
                    ID1 = "00" + oldGeshu;
                } else if (("" + oldGeshu).length() == 2) {
                    ID1 = "0" + oldGeshu;
                } else if (("" + oldGeshu).length() == 3) {
                    ID1 = "" + oldGeshu;
                }
                // The parts are joined in this fixed order with no separator, so each part's width
                // decides where the next one begins.
                String unLock = (blueName + iDma + phone2 + currentTime + ID1 + startTime + stopTime + cishu);
                lockData = utilsDecode.encryption(unLock);
                // The slot is recorded and the counter advanced only when encryption did not
                // return the "指令不符" marker, so a failed build does not use up a slot number;
                // a failed build leaves lockData empty, so the QR step reports the failure.
                if (!("指令不符".equals(lockData))) {
                    // Stores "slot,name,phone" under the lock, then saves the advanced count so
                    // the next grant gets the next slot.
                    db.adds(ID1 + ","+name+","+ phone, blueName);
                    oldGeshu += 1;
                    db.updateId(blueName, oldGeshu);
                } else {
                    lockData = "";
                }
            }
        }, 500);
        // 二维码生成
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs 100 ms after the build post on the same handler, so lockData has
                    // already been set or cleared when it is read here.
                    if (!lockData.equals("")) {
                        // Encodes lockData as a 400-pixel QR code and shows it in the dialog
                        // image.
                        Bitmap qrCodeBitmap = EncodingHandler.createQRCode(lockData, 400);
                        iv_dialog_accredit_erweima.setImageBitmap(qrCodeBitmap);

                    } else {
                        ToastUtils.show(mainActivity, "生成二维码失败");
                    }
                } catch (WriterException e) {
                    e.printStackTrace();
                }

                // Restarts mainActivity's countdown from 600; removing pending callbacks first
                // keeps a single scheduled run of its runnable.
                mainActivity.recLen = 600;
                mainActivity.handlers.removeCallbacks(mainActivity.runnable); // 停止计时
                mainActivity.handlers.postDelayed(mainActivity.runnable, 1000); // 开始计时
            }
        }, 600);
    }
}
