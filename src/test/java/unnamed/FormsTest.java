package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A form's fields are filled and sent by GET and by POST; the answer page shows. */
public class FormsTest {
    @Test
    public void sendsTheFilledFormsByGetAndPost() throws Exception {
        Stand stand = new Stand(null);
        stand.browser.openUrl(stand.site("form.html"), null, -1);
        stand.await(stand.site("form.html"));
        stand.fire("[name=Ann]");
        stand.type("Bob");
        stand.fire("[secret=x]");
        stand.type("y z");
        stand.fire("[tea=yes]");
        stand.fire("[size=s]");
        stand.fire("[color=green]");
        stand.choose(0);
        stand.fire("[note=hello]");
        stand.type("two\nlines");
        stand.fire("[=Send by GET]");
        Message answer = stand.await(stand.site("answer.html?name=Bob&secret=y+z&size=s&color=r&note=two%0Alines&h=1"));
        assertTrue(Stand.text(answer).indexOf("Query: name=Bob&secret=y z&size=s&color=r&note=two") >= 0);

        // Reset gives the fields the page's values again.
        stand.browser.goBack();
        stand.await(stand.site("form.html"));
        stand.fire("[=Reset]");
        stand.fire("[color=green]");
        stand.choose(1);
        stand.fire("[=Send by GET]");
        stand.await(stand.site("answer.html?name=Ann&secret=x&tea=yes&size=l&color=g&note=hello&h=1"));

        // A multiple select shows its first chosen option; the file field with no file picked sends no file.
        stand.browser.goBack();
        Message form = stand.await(stand.site("form.html"));
        stand.fire("[pick=");
        stand.choose(1);
        assertEquals("two", ((Control) form.controls.elementAt(form.itemLinks[form.elementItems[form.selectedIndex]])).text);
        stand.fire("[=Send by POST]");
        answer = stand.await(stand.site("answer.html"));
        assertTrue(Stand.text(answer).indexOf("Posted: word=plain&pick=b\n") >= 0);
    }
}
