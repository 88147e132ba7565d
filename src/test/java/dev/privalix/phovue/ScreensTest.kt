/*
 * Drives the real MainActivity through Compose test rules, as a user would, against the five stub
 * media items. The outer rule grants media permissions before the activity starts, except for
 * tests whose name starts with onboarding. Helpers poll the semantics tree, by text or content
 * description, until the asynchronously loaded library or labels appear. The tests cover
 * onboarding with GPS data, deep search, albums, the metadata filter, settings navigation, trash
 * confirmation and switching the language.
 */
package dev.privalix.phovue

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.media.MediaStoreStub

/** The screens, driven through the real activity as a user would. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = ApplicationProvider.getApplicationContext<PhovueApp>()
    private val media = arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    private val compose = createAndroidComposeRule<MainActivity>()

    // Media access is given before the activity starts, except on the onboarding path.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(TestRule { base, description ->
        if (!description.methodName.startsWith("onboarding")) shadowOf(app).grantPermissions(*media)
        // The rule returns the statement unchanged; granting permissions is its only effect.
        base
    }).around(compose)

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun click(id: Int) = compose.onNodeWithText(text(id)).performClick()
    /**
     * Matches by text or by content description, so icons and text labels both count.
     */
    private fun shown(label: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(label) or hasContentDescription(label)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The library counts as shown once five media are published and the sunset tile is on screen.
     */
    private fun libraryShown() = compose.waitUntil(20_000) { app.media.value.size == 5 && compose.onAllNodes(hasContentDescription("sunset.png")).fetchSemanticsNodes().isNotEmpty() }

    @Test fun onboardingAsksForAccessThenShowsTheLibraryWithPhotoLocations() {
        // A JPEG whose EXIF holds a GPS position, readable only with the media-location grant.
        val tower = File.createTempFile("tower", ".jpg").apply { deleteOnExit() }
        tower.outputStream().use { Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(tower).apply { setLatLong(48.8584, 2.2945); setAttribute("GPSMapDatum", "WGS-84"); saveAttributes() }
        // Id 6 is added before the activity requests access, so the scan that follows includes it.
        ShadowPhovueApp.media.add(MediaStoreStub.Item(6, tower, "Travel", System.currentTimeMillis()))
        compose.onNodeWithText(text(R.string.onboarding_title)).assertExists()
        compose.onNodeWithText(text(R.string.grant_media)).performScrollTo().performClick()
        val request = shadowOf(compose.activity).lastRequestedPermission
        val granted = arrayOf(*media, Manifest.permission.ACCESS_MEDIA_LOCATION)
        // The user-selected permission is requested along with the others.
        assertEquals(setOf(*granted, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED), request.requestedPermissions.toSet())
        shadowOf(app).grantPermissions(*granted)
        // The result grants each permission in granted and denies the rest, here the user-selected
        // one.
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { if (request.requestedPermissions[it] in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        // The test waits until the stored metadata for id 6 has a latitude, which happens only
        // after the location grant.
        compose.waitUntil(20_000) { app.store.originalMetadata(6)?.isNull("latitude") == false }
        compose.onNodeWithText(text(R.string.media_scanned, 6)).assertExists()
        val place = app.store.originalMetadata(6)!!
        assertEquals(48.8584, place.getDouble("latitude"), 1e-4)
        assertEquals(2.2945, place.getDouble("longitude"), 1e-4)
        // The "WGS-84" datum written to the EXIF is stored as "WGS84".
        assertEquals("WGS84", place.getString("coordinate_system"))
    }

    @Test fun aDeepSearchFindsAHitAndOpensItsDetail() {
        libraryShown()
        app.selectSearchMode(false)
        app.models.current.value = "4B"
        // An analysis is saved directly under profile 4B, so the deep search has a row without
        // running a model.
        app.store.save(app.media.value.first { it.name == "sunset.png" }, "4B", 0, 1, """{"caption":"A red sun over an orange sky","ocr_text":"","tags":["sunset"],"scene_type":"outdoor"}""", 5)
        compose.onNode(hasSetTextAction()).performTextInput("sunset")
        compose.onNodeWithContentDescription(text(R.string.search)).performClick()
        // Exactly one sunset tile appears, and park must be absent.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("sunset.png")).fetchSemanticsNodes().size == 1 }
        compose.onNodeWithContentDescription("park.png").assertDoesNotExist()
        compose.onNodeWithContentDescription("sunset.png").performClick()
        compose.waitUntil { compose.onAllNodes(hasText(text(R.string.detail_ai_ready_hint))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text(R.string.ai_insights)).performScrollTo().performClick()
        compose.onNodeWithText("A red sun over an orange sky").assertExists()
        compose.onNodeWithText(text(R.string.open_original)).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.original_info)).assertExists()
    }

    @Test fun aManualAlbumIsCreatedRenamedFilledAndDeleted() {
        libraryShown()
        click(R.string.albums)
        click(R.string.new_album)
        compose.onNode(hasSetTextAction() and hasText(text(R.string.album_name))).performTextInput("Trip")
        click(R.string.create)
        shown(text(R.string.rename))
        // The album's name loads off the main thread.
        shown("Trip")
        click(R.string.rename)
        compose.onNode(hasSetTextAction() and hasText("Trip")).performTextReplacement("Lisbon")
        // Once the dialog is open, the last node with the rename label is the dialog's button.
        compose.onAllNodes(hasText(text(R.string.rename))).onLast().performClick()
        compose.waitUntil { compose.onAllNodes(hasText("Lisbon")).fetchSemanticsNodes().isNotEmpty() }
        click(R.string.add_media)
        compose.onNodeWithContentDescription("park.png").performClick()
        // The first node with the add-media label is the one to press here.
        compose.onAllNodes(hasText(text(R.string.add_media))).onFirst().performClick()
        compose.waitUntil { app.store.localAlbums().singleOrNull()?.count == 1 }
        // The delete button is the ⌫ glyph.
        shown("⌫")
        compose.onNodeWithText("⌫").performClick()
        compose.onNodeWithText(text(R.string.confirm_delete_album_title)).assertExists()
        click(R.string.delete)
        compose.waitUntil { app.store.localAlbums().isEmpty() }
        // The list returns after the delete finishes.
        shown(text(R.string.new_album))
    }

    @Test fun theMetadataFilterNarrowsTheResults() {
        libraryShown()
        // The test waits until item 4's metadata is stored and the revision has moved, so the
        // filter has heights to compare.
        compose.waitUntil(20_000) { app.store.originalMetadata(4) != null && app.metadataRevision.value > 0 }
        compose.onNodeWithContentDescription(text(R.string.metadata_filter)).performClick()
        compose.onNodeWithText(text(R.string.min_height)).performTextInput("300")
        compose.onNodeWithText(app.getString(android.R.string.ok)).performClick()
        // A minimum height of 300 takes park.png out of the results while document.png remains.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("park.png")).fetchSemanticsNodes().isEmpty() }
        shown("document.png")
    }

    @Test fun settingsOpensItsRoutesAndBackReturns() {
        libraryShown()
        compose.onNodeWithContentDescription(text(R.string.settings)).performClick()
        // Each pair is a settings row and a label that must appear on the screen that row opens;
        // back must return to settings each time.
        listOf(R.string.models_title to R.string.wifi_only, R.string.local_index to R.string.scope_title, R.string.model_compare to R.string.comparison_hint).forEach { (row, shown) ->
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(text(row)))
            compose.onNodeWithText(text(row)).performClick()
            compose.onNodeWithText(text(shown)).assertExists()
            compose.activity.onBackPressedDispatcher.onBackPressed()
            compose.onNodeWithText(text(R.string.settings)).assertExists()
        }
        // A second back leaves settings and returns to the library, where the select action shows.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText(text(R.string.select)).assertExists()
    }

    @Test fun aDeletionIsConfirmedThroughTheTrashRequest() {
        libraryShown()
        click(R.string.select)
        compose.onNodeWithContentDescription("sunset.png").performClick()
        compose.onNodeWithText(text(R.string.selected_count, 1)).assertExists()
        click(R.string.trash_media)
        // Trashing goes through an intent sender request, which the stub then approves.
        compose.waitUntil { shadowOf(compose.activity).lastIntentSenderRequest != null }
        ShadowPhovueApp.media.confirm(compose.activity, approve = true)
        compose.waitUntil(10_000) { app.media.value.size == 4 }
        // The remaining four items keep their order in the store.
        assertEquals(listOf("park.png", "beach.png", "document.png", "clip.mp4"), app.store.media().map { it.name })
    }

    @Test fun choosingChineseShowsTheScreensInChinese() {
        libraryShown()
        compose.onNodeWithContentDescription(text(R.string.settings)).performClick()
        click(R.string.btn_language)
        compose.onNodeWithText("简体中文").performClick()
        // After Chinese is chosen, the labels are in Chinese and the English "Select" is gone.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("选择")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("设置").assertExists()
        compose.onNodeWithText("Select").assertDoesNotExist()
    }
}
