// The root job of the example project.
