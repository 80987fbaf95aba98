// Module :b:c of the example project.
