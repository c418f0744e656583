/*
 * Shows one product loaded from endpoint 6: its header texts, its sections, the items of the
 * chosen section, the files of the chosen item, and a cast fragment. onSuccess treats request 14
 * as a bookmark update, and any other answer as a full product that rebuilds the screen. A tap on
 * a section fills the items list and a tap on an item fills the files list. Every files list goes
 * through setFiles, so the previous adapter's timer is cancelled. Coming back from purchase or
 * login reloads the product, and a failed product load shows a retry view.
 */
package com.welmenex.vod.market.product;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.welmenex.vod.App;
import com.welmenex.vod.download.DownloadService;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.market.PurchaseActivity;
import com.welmenex.vod.market.models.Product;

import app.core.vod.api.ApiRequest;
import app.download.ExportController;
import app.home.model.FileItem;
import app.home.model.ProductItem;
import app.home.model.ProductRef;
import app.market.productlist.ProductFilesAdapter;
import app.market.productlist.ProductItemAdapter;
import app.market.productlist.ProductReviewFragment;
import app.market.productlist.ProductSectionAdapter;
import app.network.ApiRequestHandler;
import app.network.ResponseListener;
import app.person.ui.PersonCastFragment;
import app.profile.NetworkUtils;
import app.ui.common.state.view.helper.ViewHelper;
import app.util.AppUtils;
import app.util.UrlUtils;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * A product (v1/product): its details, its sections with their items and files, and its cast.
 * Bookmark (v1/product/bookmark) and review need a logged-in user; buy opens PurchaseActivity.
 */
public class ProductActivity extends BetterActivity implements ApiRequestHandler.ApiCallback,
        ResponseListener, ProductFilesAdapter.FileActionListener {

    /**
     * Read from the productID extra; 0 if it is missing.
     */
    public int productId;
    /**
     * Null until the first product answer arrives; showBookmark and onFileOpen read it.
     */
    public Product product;
    /** The user owns the product: every item is open. */
    public boolean fullAccess;
    public ListView itemsList;
    public RecyclerView filesList;
    public ProductFilesAdapter filesAdapter;

    public static void start(Context context, int productId, String productName) {
        Intent intent = new Intent(context, ProductActivity.class);
        intent.putExtra("productID", productId);
        intent.putExtra("productName", productName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        productId = getIntent().getIntExtra("productID", 0);
        setTitle(getIntent().getStringExtra("productName"));
        // Shows the thumbnail from the extra, if one was given, until the loaded product's image
        // replaces it.
        Glide.with(this).load(getIntent().getStringExtra("productThumbImage"))
                .into((ImageView) findViewById(R.id.product_image));

        itemsList = findViewById(R.id.product_items);
        // Item rows open their files, and section rows (next line) replace the items list.
        itemsList.setOnItemClickListener((parent, view, position, id) ->
                showFiles((ProductItem) parent.getItemAtPosition(position)));
        ((ListView) findViewById(R.id.product_sections)).setOnItemClickListener((parent, view, position, id) ->
                showItems((ProductRef) parent.getItemAtPosition(position)));
        filesList = findViewById(R.id.product_files);
        filesList.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.product_bookmark_btn).setOnClickListener(v -> bookmark());
        findViewById(R.id.product_review_btn).setOnClickListener(v -> review());
        findViewById(R.id.product_buy_btn).setOnClickListener(v -> purchase());

        // Only on first creation; after a recreation the fragment manager restores the cast
        // fragment, and a new one is not put in its place.
        if (savedInstanceState == null) {
            PersonCastFragment cast = new PersonCastFragment();
            Bundle args = new Bundle();
            args.putInt("productID", productId);
            cast.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.product_cast, cast).commit();
        }
        loadProduct();
    }

    public void loadProduct() {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(productId));
        // Endpoint 6, shown with product_progress; failures reach handleError and
        // hasCachedResponse below.
        new ApiRequest(this, params, 6, this, findViewById(R.id.product_progress))
                .execute(requestTag, false, 0);
    }

    @Override
    public void onSuccess(int requestId, JSONObject json) {
        // The bookmark answer carries only the new state, so it updates product without rebuilding
        // the screen.
        if (requestId == 14) {
            product.bookmarked = json.optBoolean("bookmarked");
            showBookmark();
            return;
        }
        JSONObject data = json.optJSONObject("product");
        // Every other answer is a full product and replaces the previous one.
        product = new Product();
        product.fillFromJson(this, data);
        fullAccess = data.optBoolean("full_access");

        setTitle(product.title);
        Glide.with(this).load(product.image).into((ImageView) findViewById(R.id.product_image));
        View root = findViewById(R.id.product_root);
        AppUtils.setTextViewById(root, R.id.product_title, product.title);
        AppUtils.setTextViewById(root, R.id.product_owner, product.userName);
        AppUtils.setTextViewById(root, R.id.product_rating,
                getString(R.string.product_rating, product.rate.average, product.rate.total));
        AppUtils.setTextViewById(root, R.id.product_views, getString(R.string.product_views, product.views));
        AppUtils.setTextViewById(root, R.id.product_duration, getString(R.string.product_duration, product.duration));
        AppUtils.setTextViewById(root, R.id.product_description, Html.fromHtml(product.description));
        // Buy shows only for a product that is not free and that the user does not yet own.
        findViewById(R.id.product_buy_btn).setVisibility(!product.isFree() && !fullAccess ? View.VISIBLE : View.GONE);
        showBookmark();

        // A null section list becomes empty so the adapter and the size check still work; the
        // first section's items show at once.
        List<ProductRef> sections = product.sections != null ? product.sections : new ArrayList<>();
        ((ListView) findViewById(R.id.product_sections)).setAdapter(new ProductSectionAdapter(this, sections));
        if (sections.size() > 0)
            showItems(sections.get(0));
        // Product-level files show first, until an item is chosen.
        setFiles(product.files);
    }

    public void showBookmark() {
        AppUtils.setTextViewById(findViewById(R.id.product_root), R.id.product_bookmark_btn,
                getString(product.bookmarked ? R.string.product_bookmarked : R.string.product_bookmark));
    }

    public void showItems(ProductRef section) {
        // The item adapter receives fullAccess along with the section's versions, or an empty list
        // when they are null.
        itemsList.setAdapter(new ProductItemAdapter(this,
                section.versions != null ? section.versions : new ArrayList<>(), fullAccess));
    }

    /** A locked item (not free, not owned) keeps its files closed. */
    public void showFiles(ProductItem item) {
        // The check reads the item's selected flag. For example, selected false with fullAccess
        // false shows the toast and leaves the files list as it was.
        if (!item.selected && !fullAccess) {
            showToast(R.string.product_item_locked, Toast.LENGTH_SHORT, ToastType.TOAST_WARNING);
            return;
        }
        setFiles(item.files);
    }

    public void setFiles(List<FileItem> files) {
        // The old adapter's refreshTimer is cancelled before the adapter is replaced, so it does
        // not outlive its list.
        if (filesAdapter != null)
            filesAdapter.refreshTimer.cancel();
        filesAdapter = new ProductFilesAdapter(files, this);
        filesList.setAdapter(filesAdapter);
    }

    public void bookmark() {
        // A guest is sent to login with request code 100, and the return reloads the product.
        if (!NetworkUtils.isLoggedIn(this)) {
            NetworkUtils.startProfileActivity(this, NetworkUtils.LoginReason.POR_BOOKMARK_PRODUCT, null, 100);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(productId));
        // POST to endpoint 14 with no progress view; the answer sets product.bookmarked.
        new ApiRequest(this, params, 14, Request.Method.POST, this, null, false).execute(requestTag, false, 0);
    }

    public void review() {
        if (!NetworkUtils.isLoggedIn(this)) {
            NetworkUtils.startProfileActivity(this, NetworkUtils.LoginReason.POR_WRITE_REVIEW, null, 100);
            return;
        }
        ProductReviewFragment dialog = new ProductReviewFragment();
        Bundle args = new Bundle();
        args.putInt("productID", productId);
        // The review dialog opens with no rating chosen.
        args.putFloat("initialRate", 0);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "review");
    }

    public void purchase() {
        Intent intent = new Intent(this, PurchaseActivity.class);
        intent.putExtra("purchaseType", "product");
        intent.putExtra("purchaseItemId", productId);
        // The callback is the product's own URL, built from its id.
        intent.putExtra("purchaseCallback", UrlUtils.buildUrlWithId(true, "/product/", productId));
        // Unless cancelled, the purchase (101) or the login (100) reloads the product.
        startActivityForResult(intent, 101);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result except RESULT_CANCELED reloads, so a purchase that finished with RESULT_OK
        // refreshes fullAccess and the buy button.
        if ((requestCode == 100 || requestCode == 101) && resultCode != RESULT_CANCELED)
            loadProduct();
    }

    @Override
    public boolean handleError(int requestId, ApiRequestHandler.ApiResponse error) {
        // Only product-load failures show the retry view; errors from other requests are not
        // handled here.
        return requestId == 6 && hasError(false);
    }

    @Override
    public boolean hasCachedResponse(int requestId) {
        // When the product load asks about a cached response, the retry view shows in its
        // no-internet form and true is returned.
        return requestId == 6 && hasError(true);
    }

    public boolean hasError(boolean noInternet) {
        // Always returns true after putting the retry view in R.id.container.
        ViewHelper.showRetryView(getSupportFragmentManager(), this, R.id.container, noInternet);
        return true;
    }

    @Override
    public void onRetry() {
        ViewHelper.hideRetryView(getSupportFragmentManager());
        // A retry hides the view and requests the product again.
        loadProduct();
    }

    @Override
    public void onDownload(FileItem item) {
        // The file's id, as text, goes along with the download.
        App.getDownloadController().startDownload(getSupportFragmentManager(), item, String.valueOf(item.id));
    }

    /** Stops the download, which a later download resumes. */
    @Override
    public void onPause(FileItem item) {
        App.getDownloadController().removeDownload(item);
    }

    @Override
    public void onRemove(FileItem item) {
        DownloadService.sendRemoveDownload(this, DownloadService.class, item.originalLink, false);
    }

    /** Video and audio play in the player; other files are exported and opened. */
    @Override
    public void onFileOpen(FileItem item) {
        // Types 2 and 4 go to the player with the product image. Any other type is exported with
        // the extension from TYPE_NAMES, e.g. a file of type t gets "." + TYPE_NAMES[t].
        if (item.type == 2 || item.type == 4)
            AppUtils.openVideoPlayer(this, item.title, item, product.image);
        else
            new ExportController(this).runExport("file" + item.id, Uri.parse(item.link), null, item.title,
                    "." + FileItem.TYPE_NAMES[item.type]);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Requests made under requestTag are cancelled when the screen stops.
        ApiRequestHandler.cancelAll(this, requestTag);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The last files adapter's timer is cancelled along with the screen.
        if (filesAdapter != null)
            filesAdapter.refreshTimer.cancel();
    }
}
