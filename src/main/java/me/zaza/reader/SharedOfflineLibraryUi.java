/*
 * Builds the settings screen for the shared offline library and writes the edited policy back.
 * show first passes a feature gate and needs a signed-in user; without one it opens the account
 * screen instead. It then fills an enable checkbox, an all-or-selected scope group, one checkbox
 * per known device, a keep-recent seek bar and a retroactive checkbox from the stored policy JSON.
 * The Save button rebuilds a policy object from those widgets, hands it to
 * SharedOfflineLibrary.savePolicy and runs back. The widgets live only in local variables captured
 * by lambdas, so every show call builds a fresh screen.
 */
package me.zaza.reader;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SharedOfflineLibraryUi {
  final MainActivity mainActivity; final LibraryUi ui; final Runnable back;
  SharedOfflineLibraryUi(MainActivity activity, Runnable back){mainActivity=activity; ui=activity.library; this.back=back;}

  /** Shows the shared offline library settings and saves the edited policy. */
  void show(){
    // Builds nothing when the feature check fails; both back and this::show are handed to the
    // gate.
    if(!SkazkaFeatureUi.require(mainActivity,"Общая офлайн-библиотека",back,this::show))return;
    String user = SharedOfflineLibrary.user(mainActivity);
    // An empty user name means no account, so the account screen is shown instead of this one.
    if(user.isEmpty()){new SkazkaAccountUi(mainActivity).show(); return;}
    LinearLayout p=ui.screen("Общая офлайн-библиотека","Загрузки на выбранных устройствах и очистка прочитанных глав по общему прогрессу."); ui.setBack(back);
    SkazkaFeatureUi.watch(mainActivity,"Общая офлайн-библиотека",SkazkaFeatureUi.state(mainActivity,"Общая офлайн-библиотека"),this::show);
    JSONObject policy = SharedOfflineLibrary.policy(mainActivity);
    CheckBox enabled=new CheckBox(mainActivity); enabled.setText(Localization.text(mainActivity,"Включить общую офлайн-библиотеку")); enabled.setChecked(policy.optBoolean("enabled")); enabled.setMinHeight(ui.dp(48)); enabled.setTag("hub:shared-offline-enabled"); p.addView(enabled);
    ui.label(p,"Каждое устройство скачивает главы само. Его ограничения Wi-Fi, свободного места и паузы сохраняются.",14,0xffa2b2bc);

    RadioGroup scope=new RadioGroup(mainActivity); RadioButton all=new RadioButton(mainActivity), chosen=new RadioButton(mainActivity);
    all.setId(View.generateViewId()); chosen.setId(View.generateViewId());
    all.setText(Localization.text(mainActivity,"На всех устройствах аккаунта")); chosen.setText(Localization.text(mainActivity,"Только на выбранных устройствах"));
    all.setMinHeight(ui.dp(48)); chosen.setMinHeight(ui.dp(48)); scope.addView(all); scope.addView(chosen); p.addView(scope);
    // Any scope other than "selected", including a missing key, checks the all-devices button.
    scope.check(policy.optString("scope","all").equals("selected") ? chosen.getId() : all.getId());
    Map<String,CheckBox> devices=new LinkedHashMap<>();
    // names stays null when the policy has no devices array, and that null later picks the default
    // check state.
    JSONArray names=policy.optJSONArray("devices"); Set<String> saved=new HashSet<>(); if(names!=null)for(int i=0;i<names.length();i++)saved.add(names.optString(i));
    String current=SharedOfflineLibrary.device(mainActivity);
    List<JSONObject> list=new ArrayList<>(new LocalState(mainActivity).all(SharedOfflineLibrary.prefix(user)+"device:"));
    // Device records come from local state under the user's prefix plus "device:". If the current
    // device is not among them, it is appended with its name from RemoteBackupClient so it can
    // still be chosen. A failure there just leaves it out.
    boolean knownCurrent=false; for(JSONObject d:list) knownCurrent|=current.equals(d.optString("id")); if(!knownCurrent)try{list.add(new JSONObject().put("id",current).put("name",new RemoteBackupClient(mainActivity).deviceName()));}catch(Exception ignored){}
    for(JSONObject device:list){
      // Records with an empty id, or an id already seen, are skipped, so duplicates give one
      // checkbox and the first record wins. The name falls back to "Android", and the current
      // device gets a suffix.
      String id=device.optString("id"); if(id.isEmpty()||devices.containsKey(id))continue; CheckBox box=new CheckBox(mainActivity); String name=device.optString("name","Android")+(id.equals(current)?" · "+Localization.text(mainActivity,"Это устройство"):"");
      // A box is checked when its id was saved. With no saved array at all, only the current
      // device is checked, while an empty saved array checks nothing.
      box.setText(name); box.setChecked(saved.contains(id) || (names==null&&id.equals(current))); box.setMinHeight(ui.dp(48)); p.addView(box); devices.put(id,box);
    }
    // Device boxes are enabled only while the selected-devices button is checked; running it once
    // matches the initial scope.
    Runnable enableDevices=()->{for(CheckBox d:devices.values())d.setEnabled(scope.getCheckedRadioButtonId()==chosen.getId());}; scope.setOnCheckedChangeListener((group,id)->enableDevices.run()); enableDevices.run();

    ui.label(p,"Удалять прочитанные главы автоматически",18,0xffedf2f2); TextView keep=ui.text("",15,0xffedf2f2); p.addView(keep);
    // Progress 0..9 stands for keepRecent 1..10. A stored 1 gives progress 0, a stored 15 clamps
    // to 9 (ten chapters), and 0 or less clamps to 0.
    SeekBar seek=new SeekBar(mainActivity); seek.setMax(9); seek.setProgress(Math.max(0,Math.min(9,policy.optInt("keepRecent",1)-1))); seek.setContentDescription(Localization.text(mainActivity,"Сколько последних глав сохранить")); seek.setTag("hub:shared-offline-keep"); p.addView(seek);
    // The label shows progress+1, the same number Save stores, and is run once for the initial
    // text.
    Runnable labels=()->keep.setText(String.format(Locale.getDefault(),Localization.text(mainActivity,"Сохранить последних глав: %1$d"),seek.getProgress()+1)); seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int v,boolean u){labels.run();} public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){}}); labels.run();

    ui.label(p,"Открытая глава защищена. При конфликте позиции очистка этого произведения ждёт решения.",14,0xffa2b2bc); CheckBox retroactive=new CheckBox(mainActivity); retroactive.setText(Localization.text(mainActivity,"Добавить текущую очередь на остальные устройства")); retroactive.setMinHeight(ui.dp(48)); p.addView(retroactive);
    ui.label(p,"Без этого выбора передаются новые задания. На остальных устройствах нужна версия с поддержкой общей офлайн-библиотеки.",14,0xffa2b2bc);
    // Enabled with selected scope and no device ticked is refused with a toast, and nothing is
    // saved. since is 0 when retroactive; otherwise it keeps the stored value if the policy was
    // already enabled, else it is now. So the first enable stamps the current time and later saves
    // keep it. Any exception shows a failure toast and the screen stays open.
    ui.primary(p,"Сохранить",()->{try{JSONArray chosenDevices=new JSONArray(); for(Map.Entry<String,CheckBox>e:devices.entrySet())if(e.getValue().isChecked())chosenDevices.put(e.getKey()); boolean selected=scope.getCheckedRadioButtonId()==chosen.getId(); if(enabled.isChecked()&&selected&&chosenDevices.length()==0){mainActivity.toast("Выберите хотя бы одно устройство");return;} long since=retroactive.isChecked()?0L:(policy.optBoolean("enabled")?policy.optLong("since"):System.currentTimeMillis()); JSONObject saving=new JSONObject().put("enabled",enabled.isChecked()).put("scope",selected?"selected":"all").put("devices",chosenDevices).put("keepRecent",seek.getProgress()+1).put("since",since); SharedOfflineLibrary.savePolicy(mainActivity,saving,retroactive.isChecked()); mainActivity.toast("Настройка сохранена"); back.run();}catch(Exception e){mainActivity.toast("Не удалось сохранить настройку");}});
  }
}
