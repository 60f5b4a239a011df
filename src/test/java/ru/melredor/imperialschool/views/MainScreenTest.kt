/*
 * Seeds the repository with a saved lock-screen selection, its status, a current title and a
 * download error, then starts MainActivity under Robolectric and checks that each piece appears in
 * the text of the view tree.
 */
package ru.melredor.imperialschool.views

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun opensOnTheEditedScreenWithItsSavedSelectionStatusAndErrors() {
        val repo = Repository(Host.app)
        repo.save(Selection("online", "forest", "seasonal", "lock"))
        repo.status("lock", "Обои установлены: Лес")
        repo.put("current_title_lock", "Лес зимой")
        repo.put("download_migration_error", "Сеть ZIP не переключилась")
        // setup() takes the activity through create, start and resume, so the screen reads the
        // repository after the writes above.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shown = Host.texts(screen.window.decorView)
        assertTrue(shown, "Экран блокировки" in shown)
        assertTrue(shown, "Экран блокировки: Обои установлены: Лес\nСейчас: Лес зимой" in shown)
        assertTrue(shown, "Главный экран: Приложение не меняет обои этого экрана." in shown)
        assertTrue(shown, "Сохранено: Коллекции сайта" in shown && "По временам года" in shown)
        assertTrue(shown, "Сеть ZIP не переключилась" in shown)
    }
}
