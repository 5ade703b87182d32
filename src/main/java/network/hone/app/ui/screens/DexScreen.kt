/*
 * Holds the Birds screen's selected tab and the Latin name of the open species; while a name is
 * set, the species page replaces the tabs and back clears it. Each list tab loads its data on the
 * IO dispatcher, shows a loading line until the data arrives, then fills a LazyColumn whose keys
 * and content types come from small index-to-item function classes. The map tab owns one MapLibre
 * MapView, ties it to the lifecycle and adds a GeoJSON fill layer of sighting cells. The species
 * page joins your records, a collection card, a reference image, community data and your photos,
 * which you add from the picker or the camera.
 */
package network.hone.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.hone.app.R
import network.hone.app.birds.Birds
import network.hone.app.birds.BirdsSync
import network.hone.app.birds.Collection
import network.hone.app.birds.MyPhoto
import network.hone.app.birds.MySpecies
import network.hone.app.birds.SpeciesImage
import network.hone.app.sightings.SightingsEngine
import network.hone.app.ui.theme.honeBg
import network.hone.app.ui.theme.honeGreen
import network.hone.app.ui.theme.honeTextDim
import network.hone.app.ui.theme.honeTextFaint
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

// The BIRDS tab: your species, what's around, everyone's, the map; a tapped species opens its detail.

private const val BIRD_MAP_STYLE = "https://tiles.openfreemap.org/styles/dark"

/** Cell resolution of the Birds map: 7, the coarsest cell a sighting is published at. */
private const val BIRD_MAP_RES = 7

/**
 * open is kept with rememberSaveable, so an open species survives activity recreation.
 */
@Composable
fun DexScreen() {
    // The Latin name of the open species; null shows the tabs.
    var open by rememberSaveable { mutableStateOf<String?>(null) }
    // tab uses plain remember, so after the activity is recreated the selected tab goes back to 0
    // while an open species is kept.
    val tab = remember { mutableIntStateOf(0) }
    val onOpen: (String) -> Unit = { open = it }
    // open is copied to a local val because a delegated property can't be smart-cast to non-null.
    val latin = open
    if (latin != null) {
        // BackHandler exists only while a species is open, so back closes the page and doesn't
        // leave the screen.
        BackHandler { open = null }
        SpeciesDetail(latin, onBack = { open = null })
        // The early return skips composing the tabs while a species page is up.
        return
    }
    // The tab content is built once per tab state object and not on every recomposition.
    val tabs = remember(tab) { BirdsScreenTabContent(tab) }
    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = tab.intValue, containerColor = honeBg) { tabs() }
        Box(Modifier.weight(1f)) {
            // Indexes 0 to 2 are the three lists; 3, like any other value, opens the map.
            when (tab.intValue) {
                0 -> MineTab(onOpen)
                1 -> AroundTab(onOpen)
                2 -> EveryoneTab(onOpen)
                else -> BirdMap()
            }
        }
    }
}

/**
 * One padding value is shared by every list here.
 */
private val listPadding = PaddingValues(16.dp)

@Composable
private fun Loading() = Text(stringResource(R.string.bd_around_loading), Modifier.padding(16.dp), color = honeTextFaint)

@Composable
private fun MineTab(onOpen: (String) -> Unit) {
    val ctx = LocalContext.current
    // produceState starts at null and fills in once the loader returns on IO, which it does once
    // per entry into composition.
    val mine by produceState<List<MySpecies>?>(null) { value = withContext(Dispatchers.IO, MySpeciesLoader(ctx)) }
    // Loading returns Unit, so "return Loading()" both draws the loading line and ends this call.
    val list = mine ?: return Loading()
    if (list.isEmpty()) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.orn_map_empty_title), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(R.string.orn_map_empty_body), color = honeTextDim)
        }
        return
    }
    LazyColumn(contentPadding = listPadding, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keys are the Latin names, which must be unique within the list because lazy lists reject
        // duplicate keys; every item gets a null content type.
        items(list.size, key = MySpeciesKeyAt({ it.latin }, list), contentType = MySpeciesContentTypeAt(MySpeciesNoContentType, list)) { i ->
            val s = list[i]
            Row(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                    .clickable(onClick = MySpeciesOpenClick(onOpen, s)).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SpeciesThumb(s.latin, 48)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Names(s.latin, s.english)
                    // A species heard 3 times reads "3× · last …" followed by its confidence word;
                    // rare species are drawn in the fainter colour.
                    Text(
                        "${s.count}× · last ${ago(s.last)} · ${confidenceWord(s.bestConf, s.rare)}",
                        color = if (s.rare) honeTextFaint else honeTextDim, style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun AroundTab(onOpen: (String) -> Unit) {
    val ctx = LocalContext.current
    // A separate loaded flag is needed because a null list is itself a finished result (no fix or
    // no answer) and must not read as "still loading".
    var loaded by remember { mutableStateOf(false) }
    var around by remember { mutableStateOf<List<BirdsSync.Around>?>(null) }
    // LaunchedEffect(Unit) loads once per entry into composition, then flips loaded after around
    // has been set.
    LaunchedEffect(Unit) { around = withContext(Dispatchers.IO, AroundLoader(ctx)); loaded = true }
    val list = around
    when {
        !loaded -> Loading()
        // No fix or no answer.
        list == null -> Text(stringResource(R.string.orn_nearby_offline), Modifier.padding(16.dp), color = honeTextDim)
        else -> LazyColumn(contentPadding = listPadding, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // No key is given here, so items are keyed by position.
            items(list.size, contentType = AroundHereItemContentType(AroundHereNoContentType, list)) { i ->
                AroundHereItemContent(list, i, onOpen, ctx)
            }
        }
    }
}

@Composable
private fun EveryoneTab(onOpen: (String) -> Unit) {
    val ctx = LocalContext.current
    // The list loads once per entry into composition; until then Loading is shown.
    val everyone by produceState<List<PublicSpecies>?>(null) { value = withContext(Dispatchers.IO) { loadEveryoneSpecies() } }
    val list = everyone ?: return Loading()
    LazyColumn(contentPadding = listPadding, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The key lambda receives the item untyped and casts it to PublicSpecies to read its Latin
        // name.
        items(list.size, key = EveryoneSpeciesKey({ (it as PublicSpecies).latin }, list),
            contentType = EveryoneSpeciesContentType(EveryoneNoContentType, list)) { i ->
            EveryoneListItem(list, i, onOpen, ctx)
        }
    }
}

/** Everyone's sightings as H3 cells on a map, with a line saying how many areas there are. */
@Composable
private fun BirdMap() {
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // info starts empty, so the overlay text is blank until the load writes to it.
    val info = remember { mutableStateOf("") }
    // MapLibre.getInstance runs before the MapView is built, since MapLibre has to be initialised
    // first. Remembering the view keeps one map across recompositions, and onCreate gets no saved
    // state.
    val mapView = remember {
        MapLibre.getInstance(ctx)
        MapView(ctx).apply { onCreate(null) }
    }
    // The effect is keyed on the lifecycle: the observer is added, start and resume are called
    // directly, and the returned result is what runs when the effect is disposed.
    DisposableEffect(lifecycle) {
        val observer = mapViewLifecycleObserver(mapView)
        lifecycle.addObserver(observer)
        mapView.onStart(); mapView.onResume()
        BirdMapDisposeResult(lifecycle, observer, mapView)
    }
    LaunchedEffect(Unit) {
        // The features are built on IO, with the resolution and the info state passed along.
        val cells = withContext(Dispatchers.IO) { birdMapFeatureCollection(BIRD_MAP_RES, info) }
        // lastFix may be null, which decides the camera below.
        val fix = SightingsEngine.lastFix()
        // getMapAsync calls back once the map is ready; the source and layer are added inside the
        // style's loaded callback, because they need a loaded style.
        mapView.getMapAsync { map ->
            map.uiSettings.isLogoEnabled = false
            map.setStyle(Style.Builder().fromUri(BIRD_MAP_STYLE)) { st ->
                st.addSource(GeoJsonSource("bird-cells", cells))
                // The source must be added before this layer, which refers to it by its id
                // "bird-cells"; cells are filled at 35% opacity.
                st.addLayer(
                    FillLayer("bird-cells-fill", "bird-cells").withProperties(
                        PropertyFactory.fillColor("#B8F06A"), PropertyFactory.fillOpacity(0.35f),
                        PropertyFactory.fillOutlineColor("#2A3A32"),
                    )
                )
                // Centred on your last fix when there is one, else the whole world.
                map.moveCamera(
                    if (fix != null) CameraUpdateFactory.newLatLngZoom(LatLng(fix.latitude, fix.longitude), 10.0)
                    else CameraUpdateFactory.zoomTo(1.0)
                )
            }
        }
    }
    Box(Modifier.fillMaxSize()) {
        // The factory hands back the remembered view, so recomposition doesn't make a new map.
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
        // The outer 12 dp keeps the label off the map's edge, and the inner 8 dp pads the text
        // inside its translucent background.
        Text(
            info.value, Modifier.align(Alignment.TopCenter).padding(12.dp)
                .background(honeBg.copy(alpha = 0.85f), RoundedCornerShape(12.dp)).padding(8.dp),
            color = honeTextDim, style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * A species' page. Your own species (heard here) gets your heard rows, weeks, places, photos and
 * calls; any species gets its reference photo and what the community reported.
 */
@Composable
private fun SpeciesDetail(latin: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on latin, so opening another species reloads. Both halves load in one IO block; mine
    // is null when the species is not among your own.
    val loaded by produceState<Pair<MySpecies?, Collection.Card>?>(null, latin) {
        value = withContext(Dispatchers.IO) {
            // The loaders are invoked with this coroutine scope as their receiver; find takes the
            // first entry with a matching Latin name.
            MySpeciesLoader(ctx)(this).find { it.latin == latin } to Collection.card(ctx, latin, AroundLoader(ctx)(this))
        }
    }
    // The reference image loads separately from the rest, so it can arrive before or after the
    // other data.
    val image = produceState<SpeciesImage?>(null, latin) { value = withContext(Dispatchers.IO) { speciesImage(ctx, latin) } }
    // The bitmap is decoded again only when the loaded image changes.
    val bitmap = remember(image.value) { image.value?.let { Birds.bitmap(it.file) } }
    // Community data stays null until it loads, and publicDetailItems adds nothing while it is
    // null.
    val community by produceState<JSONObject?>(null, latin) { value = withContext(Dispatchers.IO) { speciesJson(latin) } }
    // Verdicts and photos are reset when the species changes; the camera flag is not keyed.
    val verdicts = remember(latin) { mutableStateOf(Birds.labels(ctx)) }
    val photos = remember(latin) { mutableStateOf(Birds.myPhotos(ctx, latin)) }
    val camera = remember { mutableStateOf(false) }
    // A picked or taken photo is the user's own, given under UFL when they add it.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) {
            if (Birds.addPhoto(ctx, latin, uri, System.currentTimeMillis())) photos.value = Birds.myPhotos(ctx, latin)
        }
    }
    // While the camera is open it replaces the whole page.
    if (camera.value) {
        BirdCamera(
            onDone = { bmp, meta ->
                camera.value = false
                scope.launch(Dispatchers.IO) {
                    if (Birds.addPhoto(ctx, latin, bmp, System.currentTimeMillis(), meta)) photos.value = Birds.myPhotos(ctx, latin)
                }
            },
            onCancel = { camera.value = false },
        )
        return
    }
    // The page waits only on the records and the card; the image and community data fill in later.
    val (mine, card) = loaded ?: return Loading()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = listPadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Your own species gets the full page; any other species gets only a header, the reference
        // image and the call item.
        if (mine != null) MySpeciesDetailItems(mine, onBack, bitmap, image, ctx, card, launcher, verdicts, camera, photos)(this)
        else {
            item { DetailHeader(latin, Birds.english(ctx, latin), onBack) }
            item { SpeciesImageItem(bitmap, image)(this) }
            item { PublicDetailCallItem(latin)(this) }
        }
        // Community content is appended in both cases.
        publicDetailItems(community, ctx)
    }
}

@Composable
private fun DetailHeader(latin: String, english: String?, onBack: () -> Unit) = Column {
    // The back button calls the same onBack as the system back gesture.
    TextButton(onClick = onBack) { Text("‹ Birds") }
    Names(latin, english)
}

/** The card's line: how regular the species is here, its shiny and your catches. */
private fun cardLine(c: Collection.Card): String = listOfNotNull(
    listOf(null, "Regular here", "Around, not regular", "Not around here")[c.pips],
    when (c.shiny) {
        // Above, pips indexes a four-item list: 0 gives null, which is dropped, and a value
        // outside 0..3 throws. For example, pips 2 with a PHOTO shiny and 3 catches gives "Around,
        // not regular · ✦ your photo · caught 3×", while pips 0 with no shiny and no catches gives
        // "".
        Collection.Shiny.PHOTO -> "✦ your photo"
        Collection.Shiny.SECOND_LISTENER -> "✦ heard by another listener"
        Collection.Shiny.FIRST_IN_BLOCK -> "✦ first in the area"
        null -> null
    },
    if (c.caught > 0) "caught ${c.caught}×" else null,
).joinToString(" · ")

/** Your own species' page, as list content: header and card, heard rows with their verdicts, weeks, places, photos, calls. */
internal fun mySpeciesDetailItems(
    species: MySpecies,
    onBack: () -> Unit,
    bitmap: Bitmap?,
    image: State<SpeciesImage?>,
    ctx: Context,
    card: Collection.Card,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    verdicts: MutableState<Map<String, Boolean>>,
    camera: MutableState<Boolean>,
    photos: MutableState<List<MyPhoto>>,
    scope: LazyListScope,
) = with(scope) {
    // Items are added in page order, from the header down to the call player.
    item { DetailHeader(species.latin, species.english, onBack) }
    item { SpeciesImageItem(bitmap, image)(this) }
    item { Text(cardLine(card), color = honeGreen, style = MaterialTheme.typography.labelMedium) }
    item { NamingNoteItem(species)(this) }
    item { Text("Heard ${species.count}×", style = MaterialTheme.typography.titleMedium) }
    // One row renderer is built for the whole history and called with each index.
    val rows = HeardHistoryRow(species.history, verdicts, ctx, species)
    // History rows have no key, so they are keyed by position.
    items(species.history.size) { i -> rows(this, i) }
    item { WeekStripItem(species)(this) }
    item { WhereHeardItem(species)(this) }
    item { YourPhotosItem(launcher, camera)(this) }
    item { SpeciesPhotoStrip(photos)(this) }
    item { CallPlayerItem(species)(this) }
}

/** What everyone reported for a species: community photos, then the sightings. */
private fun LazyListScope.publicDetailItems(community: JSONObject?, ctx: Context) {
    // Null community data adds nothing, not even the section titles.
    community ?: return
    // A missing "photos" array gives an empty list, so the photo section is skipped.
    val photos = community.optJSONArray("photos")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
    if (photos.isNotEmpty()) item {
        Text("Community photos", style = MaterialTheme.typography.titleMedium)
        // One CommunityPhotoItem is built per composition of this item and shared by all photos in
        // the row.
        val photo = CommunityPhotoItem(photos, ctx)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Photos are keyed by "id", which getString requires to be present; every photo gets a
            // null content type.
            items(photos.size, key = CommunityPhotoKey({ it.getString("id") }, photos),
                contentType = CommunityPhotoContentType({ null }, photos)) { i -> photo(this, i) }
        }
    }
    // The sightings item is always added; the list itself is added only when the array exists.
    val sightings = community.optJSONArray("sightings")
    item { PublicDetailSightingsItem(sightings)(this) }
    if (sightings != null) item { PublicSightingsList(sightings, ctx)(this) }
}
