/*
 * Builds the shop screen from the billing client: onCreate loads the product list synchronously
 * and adds one inflated row per product, with the price as the buy button's text. A CodedException
 * while loading stops adding rows and shows its message, leaving any rows already added. Each buy
 * button passes its product id to the same client and reports success or the error text in a
 * toast.
 */
package com.evdalio.pixelart.colorbynumber.pug;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evdalio.pixelart.colorbynumber.billing.BillingClient;
import com.evdalio.pixelart.colorbynumber.billing.CodedException;
import com.evdalio.pixelart.colorbynumber.billing.ProductDetails;

import pixelart.unicorn.colorbynumber.paintbynumber.R;

/**
 * The shop: one row per product the store lists, with its title, description and price on the
 * buy button. A purchase the store refuses shows the store's error and changes nothing.
 */
public class ShopingActivity extends AppCompatActivity {

    /**
     * Created once in onCreate and shared by loading and every purchase.
     */
    private BillingClient billingClient;
    private ViewGroup productList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shoping);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        productList = (ViewGroup) findViewById(R.id.shop_products);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        setTitle(R.string.shop_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        billingClient = new BillingClient();
        try {
            // loadProducts is called directly in onCreate, so the screen is built only after it
            // returns or throws.
            for (ProductDetails product : billingClient.loadProducts()) {
                addRow(product);
            }
        } catch (CodedException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void addRow(final ProductDetails product) {
        // The list is passed as parent for layout params, but attachToRoot is false; addView at
        // the end attaches the row.
        View row = LayoutInflater.from(this).inflate(R.layout.item_shop_product, productList, false);
        ((TextView) row.findViewById(R.id.shop_product_title)).setText(product.getTitle());
        ((TextView) row.findViewById(R.id.shop_product_description)).setText(product.getDescription());
        Button buy = (Button) row.findViewById(R.id.shop_product_buy);
        buy.setText(product.getPrice());
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row's listener holds its own product, so the tap buys that row's item.
                buy(product);
            }
        });
        productList.addView(row);
    }

    private void buy(ProductDetails product) {
        try {
            billingClient.purchase(product.getProductId());
            // The success toast is reached only when purchase returns without throwing.
            Toast.makeText(this, getString(R.string.shop_purchased, product.getTitle()), Toast.LENGTH_LONG).show();
        } catch (CodedException e) {
            Toast.makeText(this, getString(R.string.shop_purchase_failed, e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }
}
