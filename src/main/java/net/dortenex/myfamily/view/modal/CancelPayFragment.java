/*
 * Modal that asks the user why a payment was not made. Five reason buttons each record an
 * analytics event key and a reason text, then swap the option list for a form taking a phone
 * number and a time. Submitting sends the reason, phone and time to Firebase Analytics and, when
 * available, to a Google Analytics tracker, then removes the fragment sitting in the drawer_layout
 * container. Opening the view also logs a "why_not_buy" event and a screen view. The tracker is
 * taken from the App object in onCreate and may stay null.
 */
package net.dortenex.myfamily.view.modal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;

import net.dortenex.myfamily.App;
import net.dortenex.myfamily.BaseActivity;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;

public class CancelPayFragment extends Fragment {

    LinearLayout mainLayer;
    FrameLayout emptySpace;
    RelativeLayout modalLayer;
    AppCompatButton otherWayButton;
    AppCompatButton freeTrialButton;
    AppCompatButton changedMindButton;
    AppCompatButton noInfoButton;
    AppCompatButton longTimeButton;
    ScrollView optionsBlock;
    RelativeLayout phoneBlock;
    EditText phoneField;
    EditText timeField;
    LinearLayout submitLayer;

    /**
     * Set only by the reason buttons and null until one is clicked; the submit handler reads both
     * as the event name and the reason value.
     */
    String eventName;
    String reasonText;
    protected Tracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
            // Throws and leaves tracker null if the application is not an App or the activity is
            // missing; every later use checks for null.
            tracker = ((App) getActivity().getApplication()).getTracker();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_modal_cancel_pay, container, false);

        mainLayer = (LinearLayout) view.findViewById(R.id.modal_main_layer);
        modalLayer = (RelativeLayout) view.findViewById(R.id.modal_l1);
        emptySpace = (FrameLayout) view.findViewById(R.id.modal_empty_space);
        optionsBlock = (ScrollView) view.findViewById(R.id.block_1);
        phoneBlock = (RelativeLayout) view.findViewById(R.id.block_2);
        submitLayer = (LinearLayout) view.findViewById(R.id.btn_get_number_ok);
        phoneField = (EditText) view.findViewById(R.id.txt_get_number_phone);
        timeField = (EditText) view.findViewById(R.id.txt_get_number_time);

        otherWayButton = (AppCompatButton) view.findViewById(R.id.btn_1);
        freeTrialButton = (AppCompatButton) view.findViewById(R.id.btn_2);
        changedMindButton = (AppCompatButton) view.findViewById(R.id.btn_3);
        noInfoButton = (AppCompatButton) view.findViewById(R.id.btn_4);
        longTimeButton = (AppCompatButton) view.findViewById(R.id.btn_5);

        // The view always opens on the reason list, with the phone form hidden.
        optionsBlock.setVisibility(View.VISIBLE);
        phoneBlock.setVisibility(View.GONE);

        submitLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    // Отправляем результат в Firebase
                    String phoneNumber = phoneField.getText().toString(); // Номер
                    String time = timeField.getText().toString(); // Время

                    // The bundle stores the reason under the event's own name, e.g. key
                    // "btn_no_info" with value "Нет информации", beside "phone" and "time".
                    if (FirebaseAnalytics.getInstance(getContext()) != null) {
                        Bundle bundleWhy = new Bundle();
                        bundleWhy.putString(eventName, reasonText);
                        bundleWhy.putString("phone", phoneNumber);
                        bundleWhy.putString("time", time);
                        FirebaseAnalytics.getInstance(getContext()).logEvent(eventName, bundleWhy);
                    }

                    if (tracker != null) {
                        // Отправляем событие с введёнными данными
                        tracker.set("&uid", String.valueOf(Model.getInstance().master.getPublicId()));
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("0")
                                .setAction("Окно отмены платежа - " + reasonText)
                                .setCustomDimension(1, tracker.get("&cid"))
                                .setCustomDimension(2, tracker.get("&uid"))
                                .setCustomDimension(3, phoneNumber)
                                .setCustomDimension(4, time)
                                .build());
                    }
                }
                catch (Exception ex) {
                    // Logging failures are only printed; closeFragment sits outside this try, so
                    // the window closes even when sending fails.
                    ex.printStackTrace();
                }

                // Закрываем окно
                closeFragment();
            }
        });

        // Each of the five reason buttons follows the same pattern and differs only in its event
        // key and reason text; tapping another reason later is impossible because the list is
        // hidden afterwards.
        otherWayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventName = "btn_other_way";
                reasonText = "хочу оплатить другим способом";
                optionsBlock.setVisibility(View.GONE);
                phoneBlock.setVisibility(View.VISIBLE);
            }
        });

        freeTrialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventName = "btn_want_free";
                reasonText = "хочу попробовать бесплатно";
                optionsBlock.setVisibility(View.GONE);
                phoneBlock.setVisibility(View.VISIBLE);
            }
        });

        changedMindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventName = "btn_changed_mind";
                reasonText = "Передумал";
                optionsBlock.setVisibility(View.GONE);
                phoneBlock.setVisibility(View.VISIBLE);
            }
        });

        noInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventName = "btn_no_info";
                reasonText = "Нет информации";
                optionsBlock.setVisibility(View.GONE);
                phoneBlock.setVisibility(View.VISIBLE);
            }
        });

        longTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventName = "btn_long_time";
                reasonText = "Не хочу на год";
                optionsBlock.setVisibility(View.GONE);
                phoneBlock.setVisibility(View.VISIBLE);
            }
        });

        try
        {
            // Отправляем статистику в Firebase
            if (FirebaseAnalytics.getInstance(getContext()) != null) {
                Bundle bundle2 = new Bundle();
                bundle2.putString("why_not_buy", this.getClass().getName()); // Название класса
                FirebaseAnalytics.getInstance(getContext()).logEvent("why_not_buy", bundle2);
            }

            if (tracker != null) {
                // Отсылаем в аналитику страницу
                tracker.setScreenName("Окно почему не купил");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Сворачиваем клавиатуру
        try
        {
            // A host activity that is not a BaseActivity throws a ClassCastException here, caught
            // below, and the keyboard setup is skipped.
            BaseActivity baseActivity = (BaseActivity) getContext();
            if (baseActivity != null)
            {
                baseActivity.SetupUIKeyboard(modalLayer);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return view;
    }

    private void closeFragment(){
        // Закрываем диалог
        Fragment fragmentPrev = getActivity().getSupportFragmentManager().findFragmentById(R.id.drawer_layout);
        if (fragmentPrev != null)
        {
            FragmentTransaction fragmentManager = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentManager.remove(fragmentPrev).commit();
        }
    }
}
