/*
 * Writes a model to an object output stream after a header made of the current format version
 * number, the data version and a release string. It also holds a property set that callers can
 * set, read and remove while writing.
 */
package merlin.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import merlin.data.MerlinData;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class MerlinOOS extends ObjectOutputStream implements IPropertySet {
    private final PropertySet d_props = new PropertySet();

    /** Note: this constructor may throw an IOException if the headers
     * can't be written out (i.e. version, etc.) */
    public MerlinOOS( OutputStream out ) throws IOException {
        super(out);
        // The header is written in the constructor, before any object, so every stream made here
        // begins with it.
        writeInt( MerlinIO.Version.curr().num );
        writeInt( MerlinIO.TECI_VERSION );
        writeObject( "2026.1.211" );
    }

    public boolean writeModel( MerlinData md ) throws IOException {
        writeObject(md);
        return true;
    }

    @Override
    public <T> void set( Prop<T> prop, T val ) { d_props.set(prop,val); }
    @Override
    public <T> void remove( Prop<T> prop ) { d_props.remove(prop); }

    @Override
    public <T> T get( Prop<T> prop ) { return (T) d_props.get(prop); }
    @Override
    public <T> boolean isDefined( Prop<T> prop ) { return d_props.isDefined(prop); }
}
