/*
 * Imports occupants from a text file where each line gives an x, y, z position, creating one
 * egress agent per readable line. A wizard card lets the user pick profile and behavior
 * distributions and saves them in the option set under private keys. read() later draws from those
 * distributions with a seeded random generator for each agent, and gathers the agents into one
 * named composite paired with md.agents.
 */
package merlin.actions.importgeom;

import static merlin.Intl.intl;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.vecmath.Point3d;

import merlin.MerlinApp;
import melvotra.util.CancelledException;
import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.DistributionEditor;

import melvotra.gui.GridBagHelper;
import melvotra.gui.wizard.AWizardCard;
import melvotra.util.CSVLineParser;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.stat.IUrn;

public class ImportCSV implements IImporter
{
	/**
	 * Option keys shared by the card's saveTo/initFrom and read(); both default to null until the
	 * card saves a value.
	 */
	private static final IPropertySet.Prop<IUrn<OccProfile>> PROFILE_PROP = new IPropertySet.Prop<>("PROFILE", null);
	private static final IPropertySet.Prop<IUrn<Behavior>> BEHAVIOR_PROP = new IPropertySet.Prop<>("BEHAVIOR", null);
	
	@Override
	public String[] getFileFilters()
	{
		return new String[] {"csv", intl("Occupant Positions CSV")};
	}

	@Override
	public void initDefaultOptions(MerlinData md, String ext, IPropertySet options)
	{
	}

	@Override
	public AWizardCard<IPropertySet> getCard(IPropertySet options)
	{
		MerlinData md = options.get(ImportOptions.MD);
		return new AgentPositionsImportCard(md);
	}

	@Override
	public void cleanup(IPropertySet options)
	{
	}

	@Override
	public Result read(final MerlinApp app, String fn, IPropertySet options) throws IOException, CancelledException
	{
		List<EgressAgent> agents = new ArrayList<>();
		IUrn<Behavior> behavior = options.get(BEHAVIOR_PROP);
		IUrn<OccProfile> profile = options.get(PROFILE_PROP);
		MerlinData md = options.get(ImportOptions.MD);
		
		// The seed defaults to 0, so repeated imports of the same file give the same draws; a
		// csvimport_rseed system property overrides it, and an unparsable value is printed and
		// ignored, leaving 0.
		long rseed = 0;
		if (System.getProperty("csvimport_rseed") != null) {
			try {
				rseed = Long.parseLong(System.getProperty("csvimport_rseed"));
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
		
		// One generator serves every line, so each agent's draws depend on its position in the
		// file.
		Random rand = new Random(rseed);

		try (BufferedReader reader = new BufferedReader(new FileReader(fn))) {
			
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				// Only the first three tokens are used, as x, y and z; further columns are
				// ignored.
				List<String> toks = CSVLineParser.parse(line, ", ", "");
				
				// A line with fewer than three tokens or a non-numeric coordinate throws here; the
				// catch prints it and skips only that line, so header or blank lines yield no
				// agent while the rest still import.
				try {
					Point3d pt = new Point3d(
							Double.parseDouble(toks.get(0)),
							Double.parseDouble(toks.get(1)),
							Double.parseDouble(toks.get(2))
							);
					Behavior behav = behavior.getValue(rand);
					OccProfile op = new OccProfile(profile.getValue(rand));
					EgressAgent agent = new EgressAgent(op, behav);
					agent.setLocation(new OccLocation(pt));
					// Names come from the model's shared occupant name generator, so each agent
					// takes the next name in its sequence.
					agent.setName(md.occNameGen.nextName(true));
					agents.add(agent);
				} catch (RuntimeException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		// When no line produced an agent, the empty result is returned instead of an empty
		// composite.
		if (!agents.isEmpty())
		{
			EgressAgentComp comp = new EgressAgentComp(intl("Imported Occupants"));
			comp.addAll(agents);
			return new Result(new GeomComposite<>(""), new Pair(md.agents, comp));
		}
		return Result.EMPTY;
	}

	private static class AgentPositionsImportCard extends AWizardCard<IPropertySet>
	{
		private final DistributionEditor<OccProfile> d_profileDistEd;
		private final DistributionEditor<Behavior> d_behaviorDistEd;
		
		public AgentPositionsImportCard(MerlinData md)
		{
			super(intl("Import occupants from CSV positions."));
			
			d_profileDistEd = new DistributionEditor<>(md, intl("Profile"), md.profiles, OccProfile.class, null);
			d_behaviorDistEd = new DistributionEditor<>(md, intl("Behavior"), md.behaviors, Behavior.class, null);
			
			GridBagHelper gb = new GridBagHelper(this, true);
			gb.addRow(new Object[] {intl("Profile:"), d_profileDistEd, GridBagHelper.REMAINING, 1.0});
			gb.addRow(new Object[] {intl("Behavior:"), d_behaviorDistEd, GridBagHelper.REMAINING, 1.0});
			gb.finalizeRows();
		}
		
		@Override
		public boolean isActionEnabled(IPropertySet data, int action)
		{
			// Action code 4 is allowed only once both distributions are chosen, action 0 always,
			// any other action never.
			boolean configured = d_profileDistEd.getValue() != null && d_behaviorDistEd.getValue() != null;
			
			switch (action)
			{
			case 0:
				return true;
			case 4:
				return configured;
			default:
				return false;
			}
		}

		@Override
		public void initFrom(IPropertySet data)
		{
			// Saved values are restored only when present, so a fresh option set leaves the
			// editors as constructed.
			if (data.get(PROFILE_PROP) != null)
				d_profileDistEd.setValue(data.get(PROFILE_PROP));
			if (data.get(BEHAVIOR_PROP) != null)
				d_behaviorDistEd.setValue(data.get(BEHAVIOR_PROP));
		}

		@Override
		public void saveTo(IPropertySet data)
		{
			data.set(PROFILE_PROP, d_profileDistEd.getValue());
			data.set(BEHAVIOR_PROP, d_behaviorDistEd.getValue());
		}

		public AWizardCard<?> getNext()
		{
			return null;
		}

		public void cancel()
		{
		}
	}
}
