// Stand-in for play-services-oss-licenses' OssLicensesMenuActivity: a plain activity listing the
// open source libraries the app is built with and the licence each is published under.
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class OssLicensesMenuActivity extends AppCompatActivity {

    /**
     * A fixed list naming each licence only; the library's activity lists the libraries its Gradle
     * plugin gathered at build time and shows a licence's full text when one is tapped.
     */
    private static final String[][] LIBRARIES = {
            {"AndroidX (AppCompat, Fragment, Lifecycle, Room, RecyclerView, ...)", "Apache License 2.0"},
            {"Material Components for Android", "Apache License 2.0"},
            {"Google Play services (basement, tasks)", "Android Software Development Kit License"},
            {"ZXing / ZXing Android Embedded", "Apache License 2.0"},
            {"RxJava / RxAndroid / RxRelay", "Apache License 2.0"},
            {"AutoDispose", "Apache License 2.0"},
            {"Retrofit / OkHttp / Retrofit RxJava2 adapter", "Apache License 2.0"},
            {"Gson", "Apache License 2.0"},
            {"Lightweight-Stream-API", "Apache License 2.0"},
            {"EventBus", "Apache License 2.0"},
            {"JJWT", "Apache License 2.0"},
            {"Apache Commons Lang / IO / Codec", "Apache License 2.0"},
            {"Kotlin Standard Library", "Apache License 2.0"},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Open source licenses");
        StringBuilder text = new StringBuilder();
        for (String[] library : LIBRARIES) {
            text.append(library[0]).append('\n').append(library[1]).append("\n\n");
        }
        TextView textView = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(text.toString().trim());
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
