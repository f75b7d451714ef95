#!/bin/sh
# Lays out, in a module's target folder, the install folder that the program looks for above its
# classes (target/classes): the stand-in outside programs and the lib folder.
# Usage: layout.sh TARGET_DIR merlin|eltabex
set -e
target=$1
stubs=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/lib"

# the results viewer stand-in, under the name that the program starts
viewer() {
	printf '#!/bin/sh\n# Stand-in for the results viewer: see standin.ResultsViewer.\nexec java -cp "%s" standin.ResultsViewer "$@"\n' \
		"$stubs/target/classes" > "$target/$1"
	chmod +x "$target/$1"
}

case "$2" in
eltabex)
	# FDS, its launchers and Smokeview (fds/, fds/mpi/), the delete helper, the install marker
	cp -R "$stubs/install/eltabex/." "$target/"
	chmod +x "$target/eltabex.exe" "$target/uacAwareDelete.exe" "$target/fds/fds.exe" \
		"$target/fds/runfds.exe" "$target/fds/smokeview.exe" "$target/fds/mpi/mpiexec.exe"
	viewer EltaBexResults64.exe
	;;
merlin)
	viewer PathfinderResults.exe
	# the simulator's launcher, which the Monte Carlo case scripts call (montecarlo.CreateCases
	# finds the install folder by it): runs inferno.TestSim from the module's classes, with the
	# outside jars named by CLASSPATH
	printf '#!/bin/sh\n# Stand-in for the simulator launcher testsim.bat: runs inferno.TestSim.\ndir=$(dirname "$0")\nexec java -cp "$dir/classes:$CLASSPATH" inferno.TestSim "$@"\n' \
		> "$target/testsim.bat"
	chmod +x "$target/testsim.bat"
	mkdir -p "$target/lib/profiles" "$target/lib/models"
	# the model loader that the PSM import hands to teltaria.TeltaRia: the FDS program's and the
	# shared library's classes, without the teltaria interfaces that the egress program shares with it
	lite="$stubs/../002_eltabex/target/classes"
	if [ -d "$lite/eltabex" ]; then
		tmp=$(mktemp -d)
		cp -R "$stubs/../001_melvotra/target/classes/." "$lite/." "$tmp/"
		rm -rf "$tmp/teltaria"
		mkdir -p "$target/eltabex-lite"
		(cd "$tmp" && jar cf "$target/eltabex-lite/eltabex.jar" .)
		rm -rf "$tmp"
	fi
	;;
esac
