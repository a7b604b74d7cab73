/*
 * Shows a fixed page under a toolbar with a back arrow; it loads nothing.
 */
package co.valmera.app.ui.tutor.feemanagement.ezcredit.schemes;

import android.os.Bundle;
import android.view.MenuItem;

import co.valmera.app.R;
import co.valmera.app.databinding.ActivityEzCreditSchemesBinding;
import co.valmera.app.ui.base.BaseActivity;

/** Explains the EzCred EMI schemes a student may pay fees with. */
public class EzCreditSchemesActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityEzCreditSchemesBinding binding = ActivityEzCreditSchemesBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(binding.toolbar);
        // The title and up arrow are set after setSupportActionBar, which makes the toolbar the
        // bar they apply to.
        getSupportActionBar().setTitle(R.string.ezcred_emi_services);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and just closes the screen,
        // returning no result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
