/*
 * Blockage stub. readObject normalizes its stored speed data into d_speedModifier, and fromLegacy
 * builds a merlin.data.egress.blockages.EgressBlockage for a given parent room. readObject takes
 * the modifier from either the boolean state variant plus single factor, or the per-time factor
 * variant. fromLegacy copies the name, texture, modifier and results id, then derives a search
 * geometry from the parent model's faces for d_faceId. readTopology consumes one stored object so
 * later reads stay aligned.
 */
package merlin.legacy.v0151.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.material.Material;
import merlin.legacy.ILegacyMerlinObjStub;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.value.DiscreteVariant;
import thunderheadeng.util.value.IVariant;
import thunderheadeng.util.value.VariantUtil;

public class EgressBlockage extends NamedMerlinObj implements Serializable, ILegacyMerlinObjStub
{
    static final long serialVersionUID = 1;

    /**
     * Key passed to Model.getFaces on the parent room's geometry to find this blockage's faces.
     */
    public int d_faceId;
    @Deprecated private double d_speedFactor; // Kept for backwards compatibility
    @Deprecated private IVariant<Boolean> d_state; // Kept for backwards compatibility
    @Deprecated private IVariant<Double> d_speedFactors;
    /**
     * After readObject this holds the speed data from whichever stored form was present. It stays
     * null only if no modifier, state or factor variant was read.
     */
    public SpeedModifier d_speedModifier;
    public Material d_texture;

    public EgressBlockage(String name)
    {
        super(name);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();

        // The state-plus-factor form is checked before the factor variant. The consumed legacy
        // fields are cleared so that only d_speedModifier carries the data afterward.
        if (d_state != null && d_speedModifier == null)
        {
            // Reconcile older format to SpeedFactors
            d_speedModifier = convertLegacyFactor(d_speedFactor, d_state);
            d_state = null;
            d_speedFactor = Double.NaN;
        }
        else if (d_speedFactors != null && d_speedModifier == null)
        {
            // Extract sub-elements with unique values and holding times
            List<DiscreteVariant.Entry<Double>> dFactors = VariantUtil.getDiscreteValues(d_speedFactors, true);
            // Each plain Double factor is wrapped as a dimensionless UnitDouble at the same time
            // point.
            List<DiscreteVariant.Entry<UnitDouble>> udFactors = new ArrayList<>(dFactors.size());
            for (DiscreteVariant.Entry<Double> dEntry : dFactors)
            {
                udFactors.add(new DiscreteVariant.Entry<>(dEntry.t, new UnitDouble(dEntry.val, Unit.ONE)));
            }

            d_speedModifier = new SpeedModifier(SpeedModifier.Type.FACTOR,
                    VariantUtil.newVariant(udFactors));
            d_speedFactors = null;
        }
    }

    /**
     * Each state entry becomes a factor entry at the same time point. A blocking entry gets
     * speedFactor and a non-blocking entry gets 1.
     */
    public static SpeedModifier convertLegacyFactor(double speedFactor, IVariant<Boolean> state)
    {
        // For backwards compatibility, Merlin file had a single speed factor and array of states
        // corresponding to valid times
        // Replacing with an array of times and factors

        // Extract sub-elements with unique values and holding times
        List<DiscreteVariant.Entry<UnitDouble>> speedFactors = new ArrayList<>();
        for (DiscreteVariant.Entry<Boolean> bEntry : VariantUtil.getDiscreteValues(state, true))
        {
            // Example: speedFactor 0.5 with state false at t=0 and true at t=10 gives factor 1 at
            // t=0 and factor 0.5 at t=10.
            final boolean blocking = bEntry.val;
            speedFactors.add(new DiscreteVariant.Entry<>(bEntry.t,
                    new UnitDouble((blocking ? speedFactor : 1.), Unit.ONE)));
        }

        // An empty state variant falls back to the new blockage class's DEFAULT_SPEED_MOD rather
        // than an empty modifier.
        return speedFactors.isEmpty()
                ? merlin.data.egress.blockages.EgressBlockage.DEFAULT_SPEED_MOD
                : new SpeedModifier(SpeedModifier.Type.FACTOR, VariantUtil.newVariant(speedFactors));
    }

    /**
     * Exactly one object is read and dropped, so the stream stays positioned for whatever follows.
     */
    @Override
    public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        // Read the search geom; not needed anymore
        ois.readObject();
    }

    /**
     * parentRoom must be the room whose d_geometry holds this blockage's faces, because d_faceId
     * is resolved only against that model.
     */
    public merlin.data.egress.blockages.EgressBlockage fromLegacy(EgressRoom parentRoom)
    {
        merlin.data.egress.blockages.EgressBlockage result = new merlin.data.egress.blockages.EgressBlockage(getStoredName());
        result.set(merlin.data.egress.blockages.EgressBlockage.DISPLAY_TYPE,
                merlin.data.egress.blockages.EgressBlockage.DisplayType.SIMPLE);
        // The single texture is wrapped as a one-element material array.
        result.set(MerlinData.MATERIAL, new IMaterial[] {d_texture});
        result.setSpeedModifier(d_speedModifier);
        result.setResultsId(getResultsId());

        // Create a search geometry representing the blockage
        Model model = parentRoom.d_geometry;
        Collection<Face> mfaces = model.getFaces(d_faceId);
        List<EdgeUse> bedges = new ArrayList<>();
        for (Face face : mfaces)
        {
            for (FaceLoop loop : face.edgeLoops)
            {
                for (EdgeUse eu : loop.edges)
                {
                    if (!face.isInternalEdge(eu.edge))
                    {
                        bedges.add(eu);
                    }
                }
            }
        }

        // Lift the faces and extrude them downward through the floor
        final double offsetDist = 1.0/4;
        TransformInfo tiUp = TransformUtil.translate(0, 0, offsetDist).getInfo();
        List<IGeom> geoms = new ArrayList<>(mfaces.size());
        Vector3d extrudeDir = new Vector3d(0, 0, -2*offsetDist);
        for (Face face : mfaces)
        {
            IFace gface = face.toGeomFace();
            IFace tface = gface.transform(tiUp, 1);
            // Only faces that transform into polygons are extruded; other face types are skipped,
            // so the search geometry can cover fewer faces than mfaces.
            if (tface instanceof IPolygon)
            {
                ExtrudedPoly epoly = new ExtrudedPoly((IPolygon)tface, extrudeDir);
                geoms.add(epoly);
            }
        }
        // All prisms are grouped into one geometry node. If no face is a polygon, the group is
        // empty.
        result.setSearchGeom(GeomNodeUtil.newNode(GeomUtil.group(geoms)));

        return result;
    }
}
