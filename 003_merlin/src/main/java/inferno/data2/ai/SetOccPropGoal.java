/*
 * Describes an idle goal that sets one occupant profile property to a fixed value and finishes at
 * once. begin returns an Instance whose steering keeps the agent's velocity and runs ChangePropOp
 * as its post-op. ChangePropOp applies the value to the agent's occupant and rebuilds the vehicle
 * when the shape property changes. Default serialization does not write the property object.
 * Instead writeObject stores its key and readObject looks the property up again in
 * OccProfileSim.PROP_TYPES_MAP, so both methods must read and write in the same order.
 */
package inferno.data2.ai;

import inferno.sim.BehaviorSim;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.MaintainVel;
import inferno.sim.steering.simple.PostOpSteeringBehavior;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import melvotra.util.IPropertySet;
import melvotra.util.theUtil;

public class SetOccPropGoal<T> implements IIdleGoal, Serializable
{
	private static final long		serialVersionUID	= 1L;
	/**
	 * Transient, and restored by readObject from its key. The constructor asserts it is an
	 * IPropertySet.Prop because writeObject casts it to that type to get the key.
	 */
	public final transient OccProfileSim.IOccProp<T>	prop;
	public final T					value;

	public SetOccPropGoal(final OccProfileSim.IOccProp<T> prop, final T value)
	{
		assert prop instanceof IPropertySet.Prop;
		this.prop = prop;
		this.value = value;
	}

	@Override
	public boolean equals(final Object obj)
	{
		return obj == this
				|| obj instanceof SetOccPropGoal
				&& ((SetOccPropGoal<?>) obj).prop.equals(this.prop)
				&& Objects.equals(((SetOccPropGoal<?>) obj).value, this.value);
	}

	@Override
	public int hashCode()
	{
		// Addition binds tighter than XOR, so the constant is XORed with the sum of the property
		// hash and the value hash.
		return 0x98F3E ^ this.prop.hashCode() + Objects.hashCode(this.value);
	}

	@Override
	public boolean isImmediate()
	{
		return true;
	}

	private void writeObject(final ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeObject(((IPropertySet.Prop<?>) this.prop).key);
	}

	@SuppressWarnings("unchecked")
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		Object key = in.readObject();
		IPropertySet.Prop<T> prop = (IPropertySet.Prop<T>) inferno.sim.OccProfileSim.PROP_TYPES_MAP.get(key);
		assert prop != null;
		assert prop instanceof OccProfileSim.IOccProp;
		try
		{
			// Reflection is used because prop is final. If the assignment throws, the trace is
			// printed and prop keeps its default null.
			theUtil.assignFinalField(this, SetOccPropGoal.class, "prop", (OccProfileSim.IOccProp) prop);
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public IIdleGoalInstance begin(final KB kb, final OccAgent agent)
	{
		return new Instance<>(this);
	}

	@Override
	public <T2> void getFutureProfileValues(final Set<? super BehaviorSim> visitedBehaviors,
			final OccProfileSim.IOccProp<T2> prop, final Consumer<? super T2> result)
	{
		// Compares by identity, unlike equals, so only the exact same property instance receives
		// this goal's value.
		if (this.prop != prop)
			return;
		result.accept((T2) this.value);
	}

	private static class ChangePropOp implements BiConsumer<KB, OccAgent>, Serializable
	{
		private static final long			serialVersionUID	= 1L;
		/**
		 * Holds the whole goal rather than the property, so serializing the op goes through the
		 * goal's own writeObject and readObject.
		 */
		public final SetOccPropGoal<Object>	goal;

		public ChangePropOp(final SetOccPropGoal<Object> goal)
		{
			this.goal = goal;
		}

		@Override
		public void accept(final KB t, final OccAgent u)
		{
			// A new unseeded Random is made on every call, and the occupant's stored seed for this
			// property is passed alongside the target value and the knowledge base.
			this.goal.prop.apply(u.getOcc(), new Random(), u.getOcc().getSeed((IPropertySet.Prop) this.goal.prop),
					this.goal.value, t);
			// After a shape change the agent's vehicle is initialised again from the knowledge
			// base.
			if ((Object) this.goal.prop == inferno.sim.OccProfileSim.PROP_SHAPE)
				u.initVehicle(t);
		}

	}

	public static class Instance<T> implements IIdleGoalInstance
	{
		private static final long	serialVersionUID	= 1L;
		private SetOccPropGoal<T>	setOccPropGoal;

		public Instance(final SetOccPropGoal<T> setOccPropGoal)
		{
			this.setOccPropGoal = setOccPropGoal;
		}

		@Override
		public IIdleGoal getGoal()
		{
			return this.setOccPropGoal;
		}

		@Override
		public boolean isReached(final KB kb, final OccAgent occ)
		{
			// Always reached, and its end time is the current sim time, so the goal takes no
			// simulated time; the property change itself happens in the steering post-op.
			return true;
		}

		@Override
		public void doorCrossed(final OccAgent agent, final DoorQueue door)
		{
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(final KB kb, final OccAgent agent)
		{
			return new PostOpSteeringBehavior(new MaintainVel(),
					new ChangePropOp((SetOccPropGoal<Object>) this.setOccPropGoal));
		}

		@Override
		public double getEndTime(final KB kb)
		{
			return kb.getCurrentSimTime();
		}

	}
}
