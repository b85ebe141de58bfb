package pl.tormedor.myfrap2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import pl.tormedor.myfrap2.R;
import pl.tormedor.myfrap2.common.MapsActivityHelper;
import pl.tormedor.myfrap2.common.MyPlace;
import pl.tormedor.myfrap2.common.MyPlacesAdapter;
import pl.tormedor.myfrap2.common.MyPlacesCache;

/**
 * Lists the signed-in profile's places from MyPlacesCache. The FAB and the adapter's edit item open
 * MyPlacesEditorActivity with REQUEST_PLACE_EDIT; the returned place is stored here and the list
 * reloaded. Deleting (and the check that no alert uses the place) is done by MyPlacesAdapter, which
 * calls setEmptyListTextVisible afterwards.
 */
public class MyPlacesListActivity extends AppCompatActivity {

    /**
     * Request code that matches results from MyPlacesEditorActivity in onActivityResult. The
     * adapter uses the same value (2000).
     */
    public final static int REQUEST_PLACE_EDIT = 2000;

    RecyclerView recyclerView;
    MyPlacesAdapter adapter;
    private TextView txtNoPlacesFound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_places_list);

        recyclerView = findViewById(R.id.main_recycler);
        txtNoPlacesFound = findViewById(R.id.txtNoPlacesFound);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // No extras: the editor starts a new place at the profile location when known.
                Intent intent = new Intent(MyPlacesListActivity.this, MyPlacesEditorActivity.class);
                MyPlacesListActivity.this.startActivityForResult(intent, REQUEST_PLACE_EDIT);
            }
        });

        reloadMyPlaces();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Like the other callers of the editor, a result that carries data is stored; a cancelled
        // editor returns no data.
        if (requestCode == REQUEST_PLACE_EDIT && data != null && data.getExtras() != null) {
            MyPlace place = MyPlace.fromIntent("", data.getExtras());
            place.storeInLocalCache(this, MapsActivityHelper.myProfile.getDisplayEmail());
            reloadMyPlaces();
        }
    }

    public void setEmptyListTextVisible(boolean isVisible) {
        if (isVisible) {
            txtNoPlacesFound.setVisibility(View.VISIBLE);
        } else {
            txtNoPlacesFound.setVisibility(View.GONE);
        }
    }

    public void reloadMyPlaces() {
        MyPlacesCache myPlacesCache = new MyPlacesCache(this);
        // Records with no owner are assigned to the current profile first, as the map does before
        // drawing places.
        myPlacesCache.takeOwnershipOverEmptyRecords(MapsActivityHelper.myProfile.getDisplayEmail());

        List<MyPlace> myPlacesList = myPlacesCache.getAllPlaces(MapsActivityHelper.myProfile.getDisplayEmail());

        setEmptyListTextVisible(myPlacesList.isEmpty());

        this.adapter = new MyPlacesAdapter(this, myPlacesList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(MyPlacesListActivity.this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
    }
}
