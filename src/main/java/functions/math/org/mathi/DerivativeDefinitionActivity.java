/*
 * Shows the definition of the derivative from a static layout, topped by a primary-colored toolbar
 * with a white back icon that closes the screen.
 */
package functions.math.org.mathi;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class DerivativeDefinitionActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_derivativedefinition);

        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        // Without mutate() the color filter would change the drawable state shared with other
        // instances loaded from the same resource, not just this toolbar's icon.
        toolbar.getNavigationIcon().mutate().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
        toolbar.setNavigationIcon(toolbar.getNavigationIcon());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing returns to the previous screen.
                finish();
            }
        });

        toolbar.setTitle(getApplicationContext().getString(R.string.derivative_definition));
    }
}
