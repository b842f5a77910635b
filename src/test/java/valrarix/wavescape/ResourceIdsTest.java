/*
 * Checks, for the app's R class and the engine's, that each field whose resource resolves either
 * by name or by id agrees both ways: getIdentifier returns the field's id and getResourceEntryName
 * returns its name.
 */
package valrarix.wavescape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
	
	@Test
	public void everyRFieldWhoseResourceExistsResolvesToItByName() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for ( Class<?> r : new Class<?>[] { R.class, valrarix._engine20.R.class } ) {
			int found = 0;
			for ( Class<?> type : r.getClasses() ) {
				for ( Field field : type.getFields() ) {
					int id = field.getInt( null );
					int byName = res.getIdentifier( field.getName(), type.getSimpleName(), "valrarix.wavescape" );
					String name;
					try {
						name = res.getResourceEntryName( id );
					} catch ( Resources.NotFoundException e ) {
						name = null;
					}
					// Fields that resolve neither way are skipped; each class must match more than
					// 100.
					if ( byName != 0 || name != null ) {
						assertEquals( type.getSimpleName() + "/" + field.getName(), id, byName );
						assertEquals( field.getName(), name );
						found++;
					}
				}
			}
			assertTrue( r + " " + found, found > 100 );
		}
	}
}
