/*
 * Sets up the main screen. The toolbar gets its color and title, and its menu is inflated. Each
 * menu item opens one of four explanation activities through an Intent. On the first creation
 * only, a DerivativeFragment is placed in the container, and that fragment then handles the
 * derivative input.
 */
package functions.math.org.mathi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import functions.math.org.mathi.fragments.DerivativeFragment;

/** Shows the derivative screen; the toolbar's menu opens the four screens that explain derivatives. */
public class MainActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        // Clears the navigation icon, so the main screen shows no back arrow.
        toolbar.setNavigationIcon(null);
        toolbar.setTitle(getApplicationContext().getString(R.string.app_name));
        toolbar.inflateMenu(R.menu.main);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Class<?> screen;
                // Maps each menu item id to the screen it opens. An unknown id returns false,
                // which tells the toolbar the click was not handled.
                switch (item.getItemId()) {
                    case R.id.derivative_definition: screen = DerivativeDefinitionActivity.class; break;
                    case R.id.basic_properties: screen = BasicPropertiesActivity.class; break;
                    case R.id.common_derivative: screen = CommonDerivativesActivity.class; break;
                    case R.id.product_quotient: screen = ProductAndQuotientRuleActivity.class; break;
                    default: return false;
                }
                startActivity(new Intent(MainActivity.this, screen));
                return true;
            }
        });

        // After recreation, such as a rotation, the fragment manager restores the fragment it
        // already had. Adding another one here would stack a second DerivativeFragment in the
        // container, so the add happens only when there is no saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new DerivativeFragment()).commit();
        }
    }
}
